/*
 * Stand-in for Cling's AndroidUpnpService, which no package registry serves. Its control point
 * (b()) sends an SSDP M-SEARCH for a header's search target to the address of the settings
 * galsaza.ssdp.host and galsaza.ssdp.port (system properties; by default SSDP's multicast group).
 */
package org.teleal.cling.android;

import org.teleal.cling.model.message.header.UpnpHeader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AndroidUpnpService {
    private final ControlPoint controlPoint = new ControlPoint();

    public ControlPoint b() {
        return controlPoint;
    }

    public static class ControlPoint {

        public void a(final UpnpHeader header) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String host = System.getProperty("galsaza.ssdp.host", "239.255.255.250");
                    int port = Integer.getInteger("galsaza.ssdp.port", 1900);
                    String message = "M-SEARCH * HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: "
                            + header.getString() + "\r\n\r\n";
                    try {
                        DatagramSocket socket = new DatagramSocket();
                        byte[] data = message.getBytes("UTF-8");
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                        socket.close();
                    } catch (Exception e) {
                        // no network: nothing is searched
                    }
                }
            }).start();
        }
    }
}
