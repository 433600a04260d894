/*
 * Stand-in for a speaker, a device this program can't have here. On loopback it answers the
 * EasyLink datagram (the JSON {"ssid","pwd"} that EasylinkConnector sends) with its UUID and
 * 127.0.0.1, and serves its HTTP API: getStatusEx (its name, its own network's SSID, netstat 2
 * once it was given a router, its MAC), stopEasylink and setPlayerCmd:vol:N. It keeps what it
 * is told: the SSID and password it received, its volume.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SpeakerStandIn {
    public final String uuid;
    public final String name;
    public final String ownSsid;
    public final String mac;
    public volatile String receivedSsid;
    public volatile String receivedPwd;
    public volatile boolean easylinkStopped;
    public volatile int volume;
    private DatagramSocket udp;
    private HttpServer http;

    public SpeakerStandIn(String uuid, String name, String ownSsid, String mac) {
        this.uuid = uuid;
        this.name = name;
        this.ownSsid = ownSsid;
        this.mac = mac;
    }

    /** Listens for EasyLink on a free loopback port, which it returns. */
    public int startEasylink() throws IOException {
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final DatagramSocket socket = udp;
        Thread listener = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        JSONObject message = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                        receivedSsid = message.getString("ssid");
                        receivedPwd = message.getString("pwd");
                        JSONObject answer = new JSONObject();
                        answer.put("UUID", uuid);
                        answer.put("IP", "127.0.0.1");
                        byte[] data = answer.toString().getBytes("UTF-8");
                        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // closed by stop
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
        return udp.getLocalPort();
    }

    /** Serves the HTTP API on a free loopback port, which it returns. */
    public int startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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
        http.start();
        return http.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    public void stop() {
        if (udp != null) {
            udp.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }
}
