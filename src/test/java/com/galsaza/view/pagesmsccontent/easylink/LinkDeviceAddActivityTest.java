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
import static org.junit.Assert.assertFalse;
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
                return view(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    @Test
    public void searchWithNoDeviceGivesUpAndOffersAddDevice() throws Exception {
        start();
        assertTrue(activity.page() instanceof FragEasyLinkSearchDevices);
        assertEquals(View.INVISIBLE, view(R.id.btn_dev_add).getVisibility());
        AppFixtures.waitFor(visible(R.id.btn_dev_add), 10000);
        assertEquals(View.VISIBLE, view(R.id.txt_hint_dev_status).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void searchCountsKnownDevicesAndConfirmFinishes() throws Exception {
        WAUpnpDeviceManager.getInstance().addDevice(AppFixtures.device("uuid:a", "127.0.0.1", 10));
        WAUpnpDeviceManager.getInstance().addDevice(AppFixtures.device("uuid:b", "127.0.0.1", 10));
        start();
        AppFixtures.waitFor(visible(R.id.btn_confirm), 5000);
        String found = ((TextView) view(R.id.txt_search_results)).getText().toString();
        assertTrue(found, found.startsWith("Found 2 Master ADD DEVICE Speakers"));
        assertEquals(View.INVISIBLE, view(R.id.btn_dev_add).getVisibility());
        view(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceOnItsOwnNetworkWithoutRouterOffersAddDevice() throws Exception {
        DeviceItem device = AppFixtures.device("uuid:a", "10.10.10.254", 10);
        device.ssidName = "SPEAKER_1A2B";
        WAUpnpDeviceManager.getInstance().addDevice(device);
        AppFixtures.connectWifi("SPEAKER_1A2B");
        start();
        AppFixtures.waitFor(visible(R.id.txt_hint_dev_no_internet), 5000);
        assertEquals(View.VISIBLE, view(R.id.btn_dev_add).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void settingsOpensWifiSettingsAndWifiOffGoesToNoWifi() throws Exception {
        AppFixtures.wifiManager().setWifiEnabled(false);
        start();
        assertEquals(View.VISIBLE, view(R.id.btn_dev_wifi_setting).getVisibility());
        view(R.id.btn_dev_wifi_setting).performClick();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        AppFixtures.idle(100);
        assertEquals(STEPLINK.LINK_NOWIFI, activity.steps.get(0));
        assertTrue(activity.page() instanceof FragEasyLinkSearchDevices);
    }

    @Test
    public void addDeviceGoesToTheStepTheFlagsChoose() throws Exception {
        DeviceItem device = AppFixtures.device("uuid:a", "10.10.10.254", 10);
        device.ssidName = "SPEAKER_1A2B";
        WAUpnpDeviceManager.getInstance().addDevice(device);
        start();
        WAApplication.instance.currentDevice = device;
        View add = view(R.id.btn_dev_add);

        GlobalConstant.wpsLinkEnabled = true;
        add.performClick();
        GlobalConstant.wpsLinkEnabled = false;
        GlobalConstant.directLinkEnabled = true;
        add.performClick();
        GlobalConstant.directDeviceListEnabled = true;
        add.performClick();
        AppFixtures.connectWifi("SPEAKER_1A2B");
        add.performClick();
        device.devStatus.netStat = 2;
        add.performClick();
        AppFixtures.idle(100);
        assertTrue(activity.page() instanceof FragEasyLinkSearchDevices);

        GlobalConstant.directLinkEnabled = false;
        add.performClick();
        AppFixtures.idle(100);
        assertTrue(activity.page() instanceof FragEasyLinkConfig);
        assertEquals(java.util.Arrays.asList(STEPLINK.LINK_STEP_WPS, STEPLINK.LINK_DIRECT_SELECT_DEVICE,
                STEPLINK.LINK_DIRECT_DEVICE_LIST, STEPLINK.LINK_DIRECT_CHOOSE_NETWORK, STEPLINK.LINK_DIRECT_DEVICE_LIST,
                STEPLINK.LINK_POWER_NOTICE), activity.steps);
    }

    @Test
    public void configPageFillsSavedPasswordTogglesItAndConnectLocks() throws Exception {
        new LocalWifiPwd(WAApplication.instance).savePassword("\"HomeWifi\"", "saved-pwd");
        start();
        activity.goToStep(STEPLINK.LINK_POWER_NOTICE);
        AppFixtures.idle(100);
        EditText password = (EditText) view(R.id.edit_router_pwd);
        assertEquals("saved-pwd", password.getText().toString());
        assertEquals("HomeWifi", ((TextView) view(R.id.vtxt_wifi_name)).getText().toString());

        view(R.id.pwd_shower).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        view(R.id.pwd_shower).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        password.setText("");
        view(R.id.vtxt_connect).performClick();
        assertFalse(view(R.id.vtxt_connect).isEnabled());
        assertEquals("Connecting...", ((TextView) view(R.id.vtxt_connect)).getText().toString());
        assertEquals("", new LocalWifiPwd(WAApplication.instance).getPassword("\"HomeWifi\""));
    }

    @Test
    public void passwordPageSavesPasswordAndGoesToWps() throws Exception {
        new LocalWifiPwd(WAApplication.instance).savePassword("\"HomeWifi\"", "old");
        start();
        activity.showFragment(new WifiPasswordFragment(), true);
        AppFixtures.idle(100);
        EditText password = (EditText) view(R.id.edit_router_pwd);
        assertEquals("old", password.getText().toString());
        password.setText("new-pwd");
        view(R.id.vtxt_connect).performClick();
        assertEquals("new-pwd", new LocalWifiPwd(WAApplication.instance).getPassword("\"HomeWifi\""));
        assertEquals("new-pwd", ((LinkDeviceAddActivity) activity).routerPassword);
        assertEquals(STEPLINK.LINK_STEP_WPS, activity.steps.get(0));
    }
}
