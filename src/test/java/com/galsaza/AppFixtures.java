/*
 * Shared test helpers that set up the simulated Wi-Fi and device list, reset the app's static
 * state, and drive the Robolectric main looper while the app's own threads and the loopback
 * servers do real work. Work posted to the main thread runs only when idle or waitFor advances the
 * looper, in 20 ms steps beside real sleeps. tap and slide feed input the way a person would, and
 * slide ends by idling so that what the app sends on release can run.
 */
package com.galsaza;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.CONSTANTS;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.GlobalConstant;

import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests: the phone's Wi-Fi, devices, and waiting for real threads. */
public class AppFixtures {

    /** The phone is on the Wi-Fi network of that SSID. */
    public static void connectWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Any id but -1, the value Android reports when the phone is on no network, so the phone
        // reads as connected.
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

    /** Runs the main looper, its clock in step with real time, while the app's threads work. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock 20 ms and then sleeps 20 ms, so delayed posts and
            // results from worker threads land in roughly real order; idle(100) gives about five
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idles before the first check, so even a condition that is already true gets one
            // looper turn; an exception thrown by the condition passes out of waitFor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in " + timeoutMillis + " ms");
    }

    /** A person taps a view that is on screen. */
    public static void tap(View view) {
        // isShown is false when the view or any of its parents is not visible, so a test cannot
        // click a button the user could not see.
        assertTrue("not on screen", view.isShown());
        view.performClick();
    }

    /** A person drags the slider through the values and lets go. */
    public static void slide(SeekBar bar, int... path) throws InterruptedException {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        for (int to : path) {
            bar.setProgress(to);
            // Called by hand with fromUser true, since setProgress alone does not mark the change
            // as a person's; slide(bar, 50, 60) reports 50 and then 60 between the start and stop
            // calls.
            listener.onProgressChanged(bar, to, true);
        }
        listener.onStopTrackingTouch(bar);
        // Gives the work the app starts on release time to run before the test checks it.
        idle(200);
    }

    /**
     * As at a first start: no device known, the flags at their defaults, and every address the app
     * may reach pointed at loopback (the device search by the build's settings).
     */
    public static void reset() {
        // The manager comes from getInstance, so devices added by one test would otherwise be
        // found by the next.
        WAUpnpDeviceManager.getInstance().getDevices().clear();
        GlobalConstant.needPasswordInput = false;
        GlobalConstant.alibabaProvision = false;
        GlobalConstant.easylinkStatusPage = false;
        GlobalConstant.wpsLinkEnabled = false;
        GlobalConstant.directLinkEnabled = false;
        GlobalConstant.directDeviceListEnabled = false;
        GlobalConstant.amazonCodeFromRedirect = false;
        CONSTANTS.MAX_DURATION = 60 * 1000L;
        // Tests that start a speaker set their own ports after reset, for example
        // galsaza.device.port to the port startHttp returned; galsaza.ssdp.port is not set here.
        System.setProperty("galsaza.easylink.host", "127.0.0.1");
        System.setProperty("galsaza.easylink.port", "9");
        System.setProperty("galsaza.device.port", "9");
        System.setProperty("galsaza.vtuner.host", "127.0.0.1:9");
    }

    /** The device-add activity, recording each step it is sent to. */
    public static class LinkActivity extends LinkDeviceAddActivity {
        public final List<STEPLINK> steps = new CopyOnWriteArrayList<STEPLINK>();

        @Override
        public void goToStep(STEPLINK step) {
            // Recorded before the real step, so the step is listed even if super.goToStep throws.
            steps.add(step);
            super.goToStep(step);
        }

        public Fragment page() {
            return getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }
}
