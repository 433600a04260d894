/*
 * Stand-in for Cling's Android EasyLink handler, which no package registry serves: one shared
 * Observable that tells its observers when a device has answered EasyLink.
 */
package org.teleal.cling.android;

import com.androidwiimusdk.library.smartlinkver2.NotifyType;

import java.util.Map;
import java.util.Observable;

public class AndroidEzlinkHandler extends Observable {
    private static final AndroidEzlinkHandler instance = new AndroidEzlinkHandler();

    public static AndroidEzlinkHandler a() {
        return instance;
    }

    /** A map that names the device's IP reports it on line. */
    public void a(Map map) {
        if (map != null && map.get("IP") != null) {
            setChanged();
            notifyObservers(new NotifyItem(NotifyType.DEVICE_ON_LINE, map));
        }
    }

    public static class NotifyItem {
        private final NotifyType type;
        private final Map<String, String> map;

        NotifyItem(NotifyType type, Map<String, String> map) {
            this.type = type;
            this.map = map;
        }

        public NotifyType a() {
            return type;
        }

        public Map<String, String> b() {
            return map;
        }
    }
}
