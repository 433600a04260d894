/* Stand-in for Cling's UPnP header: an SSDP search target. */
package org.teleal.cling.model.message.header;

/**
 * Unlike Cling's UpnpHeader, which is abstract and generic over a typed value, this stub is
 * concrete and only holds a fixed string.
 */
public class UpnpHeader {
    private final String value;

    public UpnpHeader(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }
}
