/*
 * Checks the search page LinkDeviceAddActivity opens on and where its buttons lead: the password
 * page, Wi-Fi settings, or the link step that GlobalConstant flags pick. Each test arranges Wi-Fi,
 * saved passwords and known devices first, then calls start, since the activity is built there
 * rather than in setUp. Every test must call start, because tearDown uses the controller that
 * start makes. Buttons are polled with visible and AppFixtures.waitFor, as the search page is
 * expected to reveal them only once its search settles.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsaza.AppFixtures;
import com.galsaza.R;
import com.galsaza.app.WAApplication;
import com.galsaza.db.LocalWifiPwd;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.STEPLINK;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConfig;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkSearchDevices;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.WifiPasswordFragment;

import config.GlobalConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device-add pages as LinkDeviceAddActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class LinkDeviceAddActivityTest {
    private ActivityController<AppFixtures.LinkActivity> controller;
    private AppFixtures.LinkActivity activity;

    @Before
    public void setUp() throws Exception {
        AppFixtures.reset();
        AppFixtures.connectWifi("HomeWifi");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds and resumes the activity, so anything arranged before this call is in place when the
     * activity starts.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(AppFixtures.LinkActivity.class).setup();
        activity = controller.get();
        AppFixtures.idle(100);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private Callable<Boolean> visible(final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Condition for AppFixtures.waitFor, true once the view with this id is VISIBLE.
                return view(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    @Test
    public void searchGivesUpThenAddDeviceOpensThePasswordPage() throws Exception {
        // Saved under the quoted SSID, the form the Wi-Fi connection reports, so the password page
        // is expected to find it for HomeWifi.
        new LocalWifiPwd(WAApplication.instance).savePassword("\"HomeWifi\"", "saved-pwd");
        start();
        assertTrue(activity.page() instanceof FragEasyLinkSearchDevices);
        // Add device starts INVISIBLE and is expected to appear within 10000 ms when no speaker is
        // found, along with the status hint, while Confirm stays hidden.
        assertEquals(View.INVISIBLE, view(R.id.btn_dev_add).getVisibility());
        AppFixtures.waitFor(visible(R.id.btn_dev_add), 10000);
        assertEquals(View.VISIBLE, view(R.id.txt_hint_dev_status).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_confirm).getVisibility());

        AppFixtures.tap(view(R.id.btn_dev_add));
        AppFixtures.idle(100);
        assertTrue(activity.page() instanceof WifiPasswordFragment);
        EditText password = (EditText) view(R.id.edit_router_pwd);
        // The page is expected to fill in the saved password and show the SSID without quotes.
        assertEquals("saved-pwd", password.getText().toString());
        assertEquals("HomeWifi", ((TextView) view(R.id.vtxt_wifi_name)).getText().toString());
        // pwd_shower toggles between a visible and a hidden password input type; a second tap
        // returns to the hidden one.
        AppFixtures.tap(view(R.id.pwd_shower));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        AppFixtures.tap(view(R.id.pwd_shower));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void searchCountsKnownDevicesAndConfirmFinishes() throws Exception {
        // Two devices with distinct UUIDs on the same IP, so the count is expected to read 2 and
        // Confirm to replace Add device.
        WAUpnpDeviceManager.getInstance().addDevice(AppFixtures.device("uuid:a", "127.0.0.1", 10));
        WAUpnpDeviceManager.getInstance().addDevice(AppFixtures.device("uuid:b", "127.0.0.1", 10));
        start();
        AppFixtures.waitFor(visible(R.id.btn_confirm), 5000);
        String found = ((TextView) view(R.id.txt_search_results)).getText().toString();
        assertTrue(found, found.startsWith("Found 2 Master ADD DEVICE Speakers"));
        assertEquals(View.INVISIBLE, view(R.id.btn_dev_add).getVisibility());
        AppFixtures.tap(view(R.id.btn_confirm));
        assertTrue(activity.isFinishing());
    }

    /** The phone is on a known speaker's own network, and the speaker is not on the router. */
    private DeviceItem startOnASpeakersOwnNetwork() throws Exception {
        // ssidName matches the SSID given to connectWifi below, which places the phone on this
        // speaker's own network.
        DeviceItem device = AppFixtures.device("uuid:a", "10.10.10.254", 10);
        device.ssidName = "SPEAKER_1A2B";
        WAUpnpDeviceManager.getInstance().addDevice(device);
        AppFixtures.connectWifi("SPEAKER_1A2B");
        start();
        return device;
    }

    @Test
    public void deviceOnItsOwnNetworkWithoutRouterOffersAddDevice() throws Exception {
        startOnASpeakersOwnNetwork();
        // Expected to show the no-internet hint and offer Add device, with Confirm hidden.
        AppFixtures.waitFor(visible(R.id.txt_hint_dev_no_internet), 5000);
        assertEquals(View.VISIBLE, view(R.id.btn_dev_add).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void settingsOpensWifiSettingsAndWifiOffGoesToNoWifi() throws Exception {
        // Wi-Fi off before start is expected to show the settings button, whose tap starts the
        // android.settings.WIFI_SETTINGS action.
        AppFixtures.wifiManager().setWifiEnabled(false);
        start();
        assertEquals(View.VISIBLE, view(R.id.btn_dev_wifi_setting).getVisibility());
        AppFixtures.tap(view(R.id.btn_dev_wifi_setting));
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // A disabled-state broadcast is expected to record LINK_NOWIFI as the first step, while
        // the search page stays on screen.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        AppFixtures.idle(100);
        assertEquals(STEPLINK.LINK_NOWIFI, activity.steps.get(0));
        assertTrue(activity.page() instanceof FragEasyLinkSearchDevices);
    }

    @Test
    public void addDeviceGoesToTheStepTheFlagsChoose() throws Exception {
        DeviceItem device = startOnASpeakersOwnNetwork();
        AppFixtures.waitFor(visible(R.id.btn_dev_add), 5000);
        View add = view(R.id.btn_dev_add);

        // The final list expects one step per tap, in tap order. directLinkEnabled alone gives
        // LINK_DIRECT_SELECT_DEVICE. Adding directDeviceListEnabled gives LINK_DIRECT_DEVICE_LIST.
        // A currentDevice as well gives LINK_DIRECT_CHOOSE_NETWORK. Turning directLinkEnabled off
        // gives LINK_POWER_NOTICE and the password page, even though the other two settings
        // remain.
        GlobalConstant.directLinkEnabled = true;
        AppFixtures.tap(add);
        GlobalConstant.directDeviceListEnabled = true;
        AppFixtures.tap(add);
        WAApplication.instance.currentDevice = device;
        AppFixtures.tap(add);
        GlobalConstant.directLinkEnabled = false;
        AppFixtures.tap(add);
        AppFixtures.idle(100);
        assertTrue(activity.page() instanceof WifiPasswordFragment);

        activity.onBackPressed();
        AppFixtures.waitFor(visible(R.id.btn_dev_add), 5000);
        // After back, wpsLinkEnabled is expected to skip the password page and go to
        // FragEasyLinkConfig, adding LINK_STEP_WPS.
        GlobalConstant.wpsLinkEnabled = true;
        AppFixtures.tap(view(R.id.btn_dev_add));
        AppFixtures.idle(100);
        assertTrue(activity.page() instanceof FragEasyLinkConfig);
        assertEquals(java.util.Arrays.asList(STEPLINK.LINK_DIRECT_SELECT_DEVICE, STEPLINK.LINK_DIRECT_DEVICE_LIST,
                STEPLINK.LINK_DIRECT_CHOOSE_NETWORK, STEPLINK.LINK_POWER_NOTICE, STEPLINK.LINK_STEP_WPS), activity.steps);
    }
}
