/*
 * Holds process-wide state: a static pointer to itself, the shared device cache, the current
 * device and the UPnP service. onCreate creates the service, registers the Searcher as its device
 * listener and starts the device search. Each speaker that answers is read over HTTP and added to
 * the cache on that read's worker thread. The dialog and toast helpers post to the main looper, so
 * callers on any thread use them the same way.
 */
package com.galsaza.app;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galsaza.action.DeviceSettingAction;
import com.galsaza.action.log.print_log.LogsUtil;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.WAUpnpDeviceManager;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.message.header.UpnpHeader;

public class WAApplication extends Application {

    /**
     * Set in onCreate; static code such as WifiResultsUtil and Searcher reads it, so it fails if
     * called before then.
     */
    public static WAApplication instance;

    /** The devices the app knows; the same instance that WAUpnpDeviceManager.getInstance() gives. */
    public static WAUpnpDeviceManager deviceCache = WAUpnpDeviceManager.getInstance();

    /**
     * Chosen by MainActivity; when the cache later replaces this device's entry, this field still
     * holds the old object.
     */
    public DeviceItem currentDevice;
    public AndroidUpnpService upnpService;
    public SearchManager searchManager = new SearchManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: restoreDeviceSearch reads instance.upnpService, so both instance and
        // upnpService have to be set before it runs.
        instance = this;
        upnpService = new AndroidUpnpService();
        upnpService.setDeviceListener(searchManager.getSearcher());
        searchManager.getSearcher().restoreDeviceSearch();
    }

    /** Shows or hides the progress dialog; safe to call from any thread. */
    public void showProgressDialog(final Activity activity, final boolean show, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is dismissed first, so at most one dialog shows, and a call
                // with show false only hides it.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // A missing or finishing activity gets no new dialog.
                if (show && activity != null && !activity.isFinishing()) {
                    progressDialog = ProgressDialog.show(activity, null, msg);
                }
            }
        });
    }

    /** Shows a toast, long or short; safe to call from any thread. */
    public void showToast(final Activity activity, final boolean longTime, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast still shows after the activity has
                // gone.
                Toast.makeText(instance, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** WifiInfo gives the SSID in quotes; the user reads it without them. */
    public static String getSsidDisplayName(String ssid) {
        // "\"Home\"" becomes Home; a lone quote or an unquoted name comes back unchanged, and ssid
        // must not be null.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Which SSDP search target the app sends. */
    public static class SearchManager {
        private final Searcher searcher = new Searcher();

        public Searcher getSearcher() {
            return searcher;
        }
    }

    public static class Searcher implements AndroidUpnpService.DeviceListener {
        public static final String DEVICE_SEARCH_TARGET = "ssdp:wiimudevice";

        /** Switches the search back from ssdp:easylink to the device search and sends it. */
        public void restoreDeviceSearch() {
            AndroidUpnpService service = instance.upnpService;
            // Nothing is sent while upnpService is null.
            if (service != null) {
                service.b().a(new UpnpHeader(DEVICE_SEARCH_TARGET));
            }
        }

        /** A speaker that answers the device search is read by IP and known by the "uuid:" form of its UUID. */
        @Override
        public void deviceFound(String searchTarget, String uuid, final String ip) {
            // Replies to any other search target are ignored.
            if (!DEVICE_SEARCH_TARGET.equals(searchTarget)) {
                return;
            }
            // Both "1234" and "uuid:1234" become "uuid:1234", so the two forms map to a single
            // cache entry.
            final String deviceUuid = uuid.startsWith("uuid:") ? uuid : "uuid:" + uuid;
            DeviceSettingAction.getDeviceProperty(ip, new DeviceSettingAction.IDevicePropertyRequest() {
                @Override
                public void onSuccess(String result, DeviceProperty deviceProperty) {
                    DeviceItem item = new DeviceItem();
                    item.uuid = deviceUuid;
                    item.ip = ip;
                    item.role = "master";
                    item.devProperty = deviceProperty;
                    item.ssidName = deviceProperty.ssid;
                    item.deviceName = deviceProperty.deviceName;
                    // A non-numeric netstat throws here; because getDeviceProperty calls onSuccess
                    // inside its try, the exception reaches onFailure below and the speaker is not
                    // added.
                    item.devStatus.netStat = Integer.parseInt(deviceProperty.netStat);
                    // Runs on the reading thread; an entry with the same UUID is replaced.
                    deviceCache.addDevice(item);
                }

                @Override
                public void onFailure(Throwable error) {
                    LogsUtil.info("SEARCH", "status of " + ip + " not read: " + error);
                }
            });
        }
    }
}
