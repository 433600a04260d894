/*
 * Stand-in for Cling's AndroidUpnpService, which no package registry serves. Its control point
 * (b()) sends an SSDP M-SEARCH for a header's search target to the address of the settings
 * galsaza.ssdp.host and galsaza.ssdp.port (system properties; by default SSDP's multicast group)
 * from the service's socket. The service keeps listening on that socket and hands each answering
 * device, its UUID (from USN) and its IP, to the listener that the app registers.
 */
package org.teleal.cling.android;

import org.teleal.cling.model.message.header.UpnpHeader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class AndroidUpnpService {
    private final ControlPoint controlPoint = new ControlPoint();
    private volatile DeviceListener deviceListener;
    private DatagramSocket socket;

    public ControlPoint b() {
        return controlPoint;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    /** Told of each device that answers a search, on the service's listening thread. */
    public interface DeviceListener {
        void deviceFound(String searchTarget, String uuid, String ip);
    }

    /** The socket that searches are sent from; made with its listener on first use. */
    private synchronized DatagramSocket socket() throws SocketException {
        if (socket == null) {
            final DatagramSocket listening = new DatagramSocket();
            Thread listener = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[2048];
                    try {
                        while (true) {
                            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                            listening.receive(answer);
                            hand(new String(answer.getData(), 0, answer.getLength(), "UTF-8"), answer.getAddress().getHostAddress());
                        }
                    } catch (Exception e) {
                        // the socket is gone: no more answers
                    }
                }
            });
            listener.setDaemon(true);
            listener.start();
            socket = listening;
        }
        return socket;
    }

    private void hand(String answer, String ip) {
        String searchTarget = null;
        String usn = null;
        for (String line : answer.split("\r\n")) {
            String[] field = line.split(":", 2);
            if (field.length == 2 && field[0].trim().equalsIgnoreCase("ST")) {
                searchTarget = field[1].trim();
            } else if (field.length == 2 && field[0].trim().equalsIgnoreCase("USN")) {
                usn = field[1].trim();
            }
        }
        DeviceListener listener = deviceListener;
        if (listener != null && searchTarget != null && usn != null) {
            listener.deviceFound(searchTarget, usn.split("::")[0], ip);
        }
    }

    public class ControlPoint {

        public void a(final UpnpHeader header) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String host = System.getProperty("galsaza.ssdp.host", "239.255.255.250");
                    int port = Integer.getInteger("galsaza.ssdp.port", 1900);
                    String message = "M-SEARCH * HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: "
                            + header.getString() + "\r\n\r\n";
                    try {
                        byte[] data = message.getBytes("UTF-8");
                        socket().send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                    } catch (Exception e) {
                        // no network: nothing is searched
                    }
                }
            }).start();
        }
    }
}
