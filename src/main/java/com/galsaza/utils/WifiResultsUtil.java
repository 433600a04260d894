/*
 * Answers Wi-Fi questions through the system WifiManager, reached via WAApplication.instance, so
 * the application's onCreate must have run first. getDirectLinkedDevice compares the phone's
 * current SSID, with its quotes removed, against the ssidName that each known speaker reported.
 */
package com.galsaza.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;

public class WifiResultsUtil {

    private static WifiManager wifiManager() {
        return (WifiManager) WAApplication.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiInfo getConnectionInfo() {
        return wifiManager().getConnectionInfo();
    }

    /** True when Wi-Fi is off or the phone is on no network. */
    public static boolean needsWifiSetup() {
        WifiInfo info = getConnectionInfo();
        return !wifiManager().isWifiEnabled() || info == null || info.getNetworkId() == -1;
    }

    /** True when the phone is on a known device's own network. */
    public static boolean isDirectLinkConnected() {
        return getDirectLinkedDevice() != null;
    }

    /** The known device whose own network the phone is on, or null. */
    public static DeviceItem getDirectLinkedDevice() {
        WifiInfo info = getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        // The quotes are removed because ssidName holds the bare name the speaker reported.
        String ssid = WAApplication.getSsidDisplayName(info.getSSID());
        // When several speakers report the same SSID, the first match in cache order wins.
        for (DeviceItem item : WAUpnpDeviceManager.getInstance().getDevices()) {
            if (ssid.equals(item.ssidName)) {
                return item;
            }
        }
        return null;
    }
}
