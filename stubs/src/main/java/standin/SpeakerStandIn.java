/*
 * Stand-in for a speaker, a device this program can't have here. On its loopback address it
 * answers the EasyLink datagram (the JSON {"ssid","pwd"} that EasylinkConnector sends) with its
 * UUID and IP, answers an SSDP M-SEARCH for ssdp:wiimudevice with its UUID and the location of
 * its HTTP API, and serves that API: getStatusEx (its name, its own network's SSID, netstat 2
 * once it was given a router, its MAC), getPlayerStatus (volume, source, play URI, album-art
 * URL, menu-bar flags and menu-bar info), getSlaveList (the stand-ins it is given as slaves),
 * stopEasylink and setPlayerCmd:vol:N, and a small image of its own as album art. It keeps what
 * it is told: the SSID and password it received, its volume; a run or a test sets what it plays,
 * its menu bar and its slaves.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

public class SpeakerStandIn {
    public final String uuid;
    public final String name;
    public final String ownSsid;
    public final String mac;
    public volatile String receivedSsid;
    public volatile String receivedPwd;
    public volatile boolean easylinkStopped;
    public volatile int volume;
    public volatile String source = "";
    public volatile String playUri = "";
    public volatile String albumArtUrl = "";
    public volatile int featureFlags;
    public volatile int streamFlags;
    public volatile int capabilityFlags;
    public volatile String menuBarInfo = "";
    /**
     * When set, each search answer waits for one of its permits: a run or test lets the speaker
     * answer later, as a speaker answers at a moment of its own within the search's MX seconds.
     */
    public volatile Semaphore searchAnswerPermits;
    public final List<SpeakerStandIn> slaves = new CopyOnWriteArrayList<SpeakerStandIn>();
    private InetAddress address = InetAddress.getLoopbackAddress();
    private DatagramSocket udp;
    private DatagramSocket search;
    private HttpServer http;
    private int httpPort;

    public SpeakerStandIn(String uuid, String name, String ownSsid, String mac) {
        this.uuid = uuid;
        this.name = name;
        this.ownSsid = ownSsid;
        this.mac = mac;
    }

    public String ip() {
        return address.getHostAddress();
    }

    /** Listens for EasyLink on a free loopback port, which it returns. */
    public int startEasylink() throws IOException {
        udp = new DatagramSocket(0, address);
        final DatagramSocket socket = udp;
        listen(socket, new Answer() {
            @Override
            public String to(String message) throws Exception {
                JSONObject json = new JSONObject(message);
                receivedSsid = json.getString("ssid");
                receivedPwd = json.getString("pwd");
                JSONObject answer = new JSONObject();
                answer.put("UUID", uuid);
                answer.put("IP", ip());
                return answer.toString();
            }
        });
        return udp.getLocalPort();
    }

    /** Answers the device search on a free loopback port, which it returns. */
    public int startSearch() throws IOException {
        search = new DatagramSocket(0, address);
        listen(search, new Answer() {
            @Override
            public String to(String message) throws Exception {
                if (!message.startsWith("M-SEARCH") || !message.contains("ST: ssdp:wiimudevice")) {
                    return null;
                }
                Semaphore permits = searchAnswerPermits;
                if (permits != null) {
                    permits.acquire();
                }
                String usn = uuid.startsWith("uuid:") ? uuid : "uuid:" + uuid;
                return "HTTP/1.1 200 OK\r\nST: ssdp:wiimudevice\r\nUSN: " + usn + "::ssdp:wiimudevice\r\nLOCATION: http://" + ip() + ":" + httpPort
                        + "/httpapi.asp\r\n\r\n";
            }
        });
        return search.getLocalPort();
    }

    private interface Answer {
        /** The answer to a datagram, or null for none. */
        String to(String message) throws Exception;
    }

    private static void listen(final DatagramSocket socket, final Answer answer) {
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String reply = answer.to(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                        if (reply != null) {
                            byte[] data = reply.getBytes("UTF-8");
                            socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                        }
                    }
                } catch (Exception e) {
                    // closed by stop
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
    }

    /** Serves the HTTP API on a free loopback port, which it returns. */
    public int startHttp() throws IOException {
        return startHttp("127.0.0.1", 0);
    }

    /** Serves the HTTP API on that address and port (0: a free one); returns the port. */
    public int startHttp(String host, int port) throws IOException {
        address = InetAddress.getByName(host);
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        http.createContext("/httpapi.asp", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String command = exchange.getRequestURI().getQuery().replaceFirst("^command=", "");
                String body = "OK";
                int status = 200;
                try {
                    if (command.equals("getStatusEx")) {
                        JSONObject json = new JSONObject();
                        json.put("uuid", uuid);
                        json.put("DeviceName", name);
                        json.put("ssid", ownSsid);
                        json.put("netstat", receivedSsid != null ? "2" : "0");
                        json.put("MAC", mac);
                        body = json.toString();
                    } else if (command.equals("getPlayerStatus")) {
                        JSONObject json = new JSONObject();
                        json.put("vol", volume);
                        json.put("source", source);
                        json.put("uri", playUri);
                        json.put("albumArt", albumArtUrl);
                        json.put("featureFlags", featureFlags);
                        json.put("streamFlags", streamFlags);
                        json.put("capabilityFlags", capabilityFlags);
                        json.put("menuBarInfo", menuBarInfo);
                        body = json.toString();
                    } else if (command.equals("getSlaveList")) {
                        JSONArray list = new JSONArray();
                        for (SpeakerStandIn slave : slaves) {
                            JSONObject json = new JSONObject();
                            json.put("uuid", slave.uuid);
                            json.put("ip", slave.ip());
                            json.put("name", slave.name);
                            json.put("vol", slave.volume);
                            list.put(json);
                        }
                        body = new JSONObject().put("slaves", list).toString();
                    } else if (command.equals("stopEasylink")) {
                        easylinkStopped = true;
                    } else if (command.startsWith("setPlayerCmd:vol:")) {
                        volume = Integer.parseInt(command.substring("setPlayerCmd:vol:".length()));
                    } else {
                        status = 404;
                        body = "unknown command";
                    }
                } catch (Exception e) {
                    status = 400;
                    body = e.toString();
                }
                reply(exchange, status, body);
            }
        });
        http.createContext("/albumart.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 64; i++) {
                    image.setRGB(i % 8, i / 8, 0xE65100);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                reply(exchange, 200, png.toByteArray());
            }
        });
        http.start();
        httpPort = http.getAddress().getPort();
        return httpPort;
    }

    /** The URL of the image it serves as album art. */
    public String imageUrl() {
        return "http://" + ip() + ":" + httpPort + "/albumart.png";
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes("UTF-8"));
    }

    static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    public void stop() {
        for (DatagramSocket socket : new DatagramSocket[]{udp, search}) {
            if (socket != null) {
                socket.close();
            }
        }
        if (http != null) {
            http.stop(0);
        }
    }
}
