/*
 * Stand-in for the vTuner internet-radio service, a web service this program can't reach. On
 * loopback it gives a token to each registered MAC (loginXML.asp?mac=) and refuses others, and
 * keeps each MAC's favourite stations in memory: FavXML.asp?mac= lists them as vTuner's XML,
 * with favaction=add or favaction=drop and stationid= it changes the list first.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VTunerStandIn {
    private final Map<String, Set<Long>> favorites = new ConcurrentHashMap<String, Set<Long>>();
    private HttpServer http;

    /** Registers a device's MAC: it gets tokens and a favourites list. */
    public Set<Long> register(String mac) {
        Set<Long> list = java.util.Collections.synchronizedSet(new LinkedHashSet<Long>());
        favorites.put(mac, list);
        return list;
    }

    /** Serves on a free loopback port; returns host:port for the setting galsaza.vtuner.host. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/setupapp/iriver/asp/browsexml/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                Set<Long> list = favorites.get(query.get("mac"));
                if (list == null) {
                    SpeakerStandIn.reply(exchange, 403, "unknown device");
                } else if (exchange.getRequestURI().getPath().endsWith("loginXML.asp")) {
                    SpeakerStandIn.reply(exchange, 200, "<EncryptedToken>" + UUID.randomUUID() + "</EncryptedToken>");
                } else {
                    if ("add".equals(query.get("favaction"))) {
                        list.add(Long.parseLong(query.get("stationid")));
                    } else if ("drop".equals(query.get("favaction"))) {
                        list.remove(Long.parseLong(query.get("stationid")));
                    }
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListOfItems><ItemCount>")
                            .append(list.size()).append("</ItemCount>");
                    for (Long id : list.toArray(new Long[0])) {
                        xml.append("<Item><ItemType>Station</ItemType><StationId>").append(id).append("</StationId></Item>");
                    }
                    SpeakerStandIn.reply(exchange, 200, xml.append("</ListOfItems>").toString());
                }
            }
        });
        http.start();
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }
}
