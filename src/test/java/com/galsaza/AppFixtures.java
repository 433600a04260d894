package com.galsaza;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests: the phone's Wi-Fi, devices, and waiting for real threads. */
public class AppFixtures {

    /** The phone is on the Wi-Fi network of that SSID. */
    public static void connectWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    public static WifiManager wifiManager() {
        return (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
    }

    public static DeviceItem device(String uuid, String ip, int volume) {
        DeviceItem item = new DeviceItem();
        item.uuid = uuid;
        item.ip = ip;
        item.devInfoExt.setVolume(volume);
        return item;
    }

    /** Runs the main looper for that long while the app's threads work. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in " + timeoutMillis + " ms");
    }

    /** Forgets the devices and the current device, as at a first start. */
    public static void reset() {
        WAUpnpDeviceManager.getInstance().getDevices().clear();
    }
}
