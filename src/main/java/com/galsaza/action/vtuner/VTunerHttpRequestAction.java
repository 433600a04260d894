/*
 * Fetches vTuner XML on a new thread per call and hands the outcome to callbacks through a Handler
 * on the main looper, so callbacks may touch views. Every URL goes through get, which swaps the
 * service host for the configured one before the request. request turns the reply into a flat item
 * list. requestToken stores the MAC, then the token, in the VTunerTokerItem singleton, and later
 * favourites requests read that MAC.
 */
package com.galsaza.action.vtuner;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;
import com.galsaza.model.vtuner.VTunerTokerItem;
import com.galsaza.utils.HttpUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the vTuner service. Its host is the setting galsaza.vtuner.host (by default the
 * service's own); the callbacks run on the main thread.
 */
public class VTunerHttpRequestAction {
    /**
     * Public so that callers build URLs on this host; get then sends those requests to the
     * configured host.
     */
    public static final String SERVICE_HOST = "iriver.vtuner.com";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String get(String url) throws Exception {
        URL u = new URL(url);
        // getFile keeps the path and the query, so only the host and port change, and the property
        // value may carry its own port; URLs on any other host pass through unchanged.
        if (u.getHost().equals(SERVICE_HOST)) {
            url = u.getProtocol() + "://" + System.getProperty("galsaza.vtuner.host", SERVICE_HOST) + u.getFile();
        }
        return HttpUtils.get(url);
    }

    /** Fetches a list; its Station items carry their StationId. */
    public static void request(final String url, final IVTunerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed request, malformed XML or a non-numeric StationId all end in
                    // onFailure.
                    final List<VTunerBaseItem> items = parseItems(get(url));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(items);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /** Asks the service for a token for the device's MAC. */
    public static void requestToken(final String mac, final IVTunerTokenCallback callback) {
        // Set on the calling thread before the request, so the MAC is stored even when the token
        // request fails.
        VTunerTokerItem.getInstance().setMac(mac);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String xml = get("http://" + SERVICE_HOST + "/setupapp/iriver/asp/browsexml/loginXML.asp?mac=" + mac);
                    XmlPullParser parser = parser(xml);
                    // nextTag moves to the root element and nextText returns its text; a root with
                    // child elements makes nextText throw, which ends in onFailure.
                    parser.nextTag();
                    VTunerTokerItem.getInstance().setToken(parser.nextText());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    private static List<VTunerBaseItem> parseItems(String xml) throws Exception {
        List<VTunerBaseItem> items = new ArrayList<VTunerBaseItem>();
        XmlPullParser parser = parser(xml);
        VTunerBaseItem item = null;
        // Only start tags matter: each ItemType opens a new item, and a StationId fills the latest
        // item if it is a Station. For Dir, Station, StationId 42 the list holds a Dir item and a
        // Station with id 42. A StationId before any ItemType, or after a Dir, is dropped.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("ItemType")) {
                String type = parser.nextText();
                // The comparison is case-sensitive, so only "Station" yields a VTunerStationItem,
                // and FavoriteTokenCallback's cast relies on that.
                item = type.equals("Station") ? new VTunerStationItem() : new VTunerBaseItem();
                item.type = type;
                items.add(item);
            } else if (parser.getName().equals("StationId") && item instanceof VTunerStationItem) {
                ((VTunerStationItem) item).id = Long.parseLong(parser.nextText().trim());
            }
        }
        return items;
    }
}
