/* Stand-in for Cling's EasyLink search header: the search target ssdp:easylink. */
package org.teleal.cling.model.message.header;

public class EASYLINKHeader extends UpnpHeader {

    public EASYLINKHeader() {
        super("ssdp:easylink");
    }
}
