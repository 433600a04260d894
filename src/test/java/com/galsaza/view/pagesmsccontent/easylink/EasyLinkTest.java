/*
 * Runs EasyLink Wi-Fi setup from the password page under Robolectric, with SpeakerStandIn
 * answering on loopback. setUp joins HomeWifi and puts the activity at LINK_POWER_NOTICE, where
 * connect expects the password page. connect then types a password and taps Connect.
 * speakerListens must run before that tap, since it points EasylinkConnector and the device port
 * at the speaker through system properties; a test that skips it gets no answer. Progress is read
 * from activity.steps, polled with AppFixtures.waitFor.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkStatusOrSuccess;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.WifiPasswordFragment;

import config.GlobalConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.teleal.cling.android.AndroidEzlinkHandler;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EasyLink from the password page's Connect, with the speaker stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class EasyLinkTest {
    /**
     * The first two arguments return in the first test's checks: the linked device is expected as
     * uuid:speaker-1 named Kitchen.
     */
    private final SpeakerStandIn speaker = new SpeakerStandIn("speaker-1", "Kitchen", "SPEAKER_1A2B", "00:22:6C:1A:2B:3C");
    private ActivityController<AppFixtures.LinkActivity> controller;
    private AppFixtures.LinkActivity activity;

    @Before
    public void setUp() throws Exception {
        AppFixtures.reset();
        AppFixtures.connectWifi("HomeWifi");
        controller = Robolectric.buildActivity(AppFixtures.LinkActivity.class).setup();
        activity = controller.get();
        activity.goToStep(STEPLINK.LINK_POWER_NOTICE);
        AppFixtures.idle(100);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        speaker.stop();
    }

    private void speakerListens() throws Exception {
        // Starts the speaker's listeners and publishes their ports. EasylinkConnector reads
        // galsaza.easylink.port each time startTransmit runs, so these must be set before the
        // Connect tap that sends. The retry test relies on this by setting them only before its
        // second tap.
        System.setProperty("galsaza.easylink.port", String.valueOf(speaker.startEasylink()));
        System.setProperty("galsaza.device.port", String.valueOf(speaker.startHttp()));
    }

    /** Types the password on the password page and taps its Connect. */
    private void connect(String password) {
        // Fails early if an earlier step left some other page showing, since Connect is looked up
        // on the password page.
        assertTrue(activity.page() instanceof WifiPasswordFragment);
        ((TextView) activity.findViewById(R.id.edit_router_pwd)).setText(password);
        AppFixtures.tap(activity.findViewById(R.id.vtxt_connect));
    }

    private Callable<Boolean> stepReached(final STEPLINK step) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once the step appears anywhere in steps, not only as the last entry.
                return activity.steps.contains(step);
            }
        };
    }

    private void searchPageFindsOne() throws Exception {
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the start of the text is checked, so the rest of the result sentence may
                // change.
                return activity.page() instanceof FragEasyLinkSearchDevices
                        && ((TextView) activity.findViewById(R.id.txt_search_results)).getText().toString().startsWith("Found 1 Master");
            }
        }, 5000);
    }

    @Test
    public void connectSendsThePasswordAndTheSearchPageFindsTheSpeaker() throws Exception {
        speakerListens();
        connect("secret");
        // Runs what the tap posted to the main looper. The connecting page is then expected at
        // once, before any answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.page() instanceof FragEasyLinkConfig);
        AppFixtures.waitFor(stepReached(STEPLINK.LINK_SUCCESS), 15000);
        // The speaker is expected to get the SSID without the quotes WifiManager puts around it,
        // while the saved password is keyed by the quoted SSID.
        assertEquals("HomeWifi", speaker.receivedSsid);
        assertEquals("secret", speaker.receivedPwd);
        assertEquals("secret", new LocalWifiPwd(WAApplication.instance).getPassword("\"HomeWifi\""));
        assertEquals("secret", ((LinkDeviceAddActivity) activity).routerPassword);
        assertTrue(speaker.easylinkStopped);
        DeviceItem linked = activity.getLinkedDevice();
        assertEquals("uuid:speaker-1", linked.uuid);
        assertEquals("127.0.0.1", linked.ip);
        assertEquals("Kitchen", linked.deviceName);
        assertEquals(2, linked.devStatus.netStat);
        assertEquals(linked, WAUpnpDeviceManager.getInstance().getDeviceByUuid("uuid:speaker-1"));
        // One step per stage: the starting step, LINK_STEP_WPS on Connect and LINK_SUCCESS on the
        // answer.
        assertEquals(Arrays.asList(STEPLINK.LINK_POWER_NOTICE, STEPLINK.LINK_STEP_WPS, STEPLINK.LINK_SUCCESS), activity.steps);

        searchPageFindsOne();
        AppFixtures.tap(activity.findViewById(R.id.btn_confirm));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAnswerTimesOutBackToThePasswordPageAndConnectTriesAgain() throws Exception {
        // Set to 1500 so the unanswered attempt reaches LINK_RETRY within the 10000 ms poll. There
        // is no speakerListens here, so nothing answers.
        CONSTANTS.MAX_DURATION = 1500;
        connect("secret");
        AppFixtures.waitFor(stepReached(STEPLINK.LINK_RETRY), 10000);
        AppFixtures.idle(200);
        // A timeout is expected to show a toast and return to the password page with the typed
        // password still in the field.
        assertEquals("Wi-Fi Setup Timeout", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.page() instanceof WifiPasswordFragment);
        assertEquals("secret", ((TextView) activity.findViewById(R.id.edit_router_pwd)).getText().toString());

        speakerListens();
        AppFixtures.tap(activity.findViewById(R.id.vtxt_connect));
        AppFixtures.waitFor(stepReached(STEPLINK.LINK_SUCCESS), 15000);
        assertEquals("secret", speaker.receivedPwd);
    }

    @Test
    public void anEmptyPasswordIsSentAsTypedAndBackOnTheSearchPageLeaves() throws Exception {
        speakerListens();
        // An empty password is expected to be sent as an empty string rather than refused.
        connect("");
        AppFixtures.waitFor(stepReached(STEPLINK.LINK_SUCCESS), 15000);
        assertEquals("", speaker.receivedPwd);
        searchPageFindsOne();
        AppFixtures.tap(activity.findViewById(R.id.veasy_link_prev));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordModeSendsFromTheConnectingPagesOwnConnect() throws Exception {
        // With needPasswordInput, the password page's Connect only opens FragEasyLinkConfig and
        // sends nothing, so receivedPwd stays null. The config page has its own edit_router_pwd
        // and vtxt_connect, and what is typed there, secret2, is what the speaker receives.
        GlobalConstant.needPasswordInput = true;
        speakerListens();
        connect("secret");
        AppFixtures.idle(300);
        assertTrue(activity.page() instanceof FragEasyLinkConfig);
        assertNull(speaker.receivedPwd);
        ((TextView) activity.findViewById(R.id.edit_router_pwd)).setText("secret2");
        AppFixtures.tap(activity.findViewById(R.id.vtxt_connect));
        AppFixtures.waitFor(stepReached(STEPLINK.LINK_SUCCESS), 15000);
        assertEquals("secret2", speaker.receivedPwd);
    }

    @Test
    public void statusPageModeShowsTheFoundDevice() throws Exception {
        // The status page is expected instead of LINK_SUCCESS. Its first child shows the IP and
        // the speaker id on two lines, and steps end at LINK_STEP_WPS.
        GlobalConstant.easylinkStatusPage = true;
        speakerListens();
        connect("secret");
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.page() instanceof FragEasyLinkStatusOrSuccess;
            }
        }, 10000);
        assertEquals("127.0.0.1\nspeaker-1", ((TextView) ((ViewGroup) activity.page().getView()).getChildAt(0)).getText().toString());
        assertEquals(Arrays.asList(STEPLINK.LINK_POWER_NOTICE, STEPLINK.LINK_STEP_WPS), activity.steps);
    }

    @Test
    public void unreadableSpeakerStatusFailsAfterFortySecondsAndBackEndsTheWait() throws Exception {
        // Only the EasyLink listener is started, so the answer arrives but the speaker's status
        // over the device port cannot be read.
        System.setProperty("galsaza.easylink.port", String.valueOf(speaker.startEasylink()));
        connect("secret");
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return speaker.receivedPwd != null;
            }
        }, 5000);
        // The first attempt is left with back after its password arrived. The second is expected
        // to end in exactly one LINK_FAILED within the 50000 ms poll and land on the password
        // page, so the abandoned attempt must add no failure of its own.
        AppFixtures.idle(1000);
        activity.onBackPressed();
        AppFixtures.idle(200);
        connect("secret");
        AppFixtures.waitFor(stepReached(STEPLINK.LINK_FAILED), 50000);
        AppFixtures.idle(2500);
        assertEquals(1, Collections.frequency(activity.steps, STEPLINK.LINK_FAILED));
        assertFalse(activity.steps.contains(STEPLINK.LINK_SUCCESS));
        assertTrue(activity.page() instanceof WifiPasswordFragment);
    }

    @Test
    public void backStopsSendingAndALateAnswerGoesNowhere() throws Exception {
        connect("secret");
        AppFixtures.idle(300);
        activity.onBackPressed();
        AppFixtures.idle(200);
        // Back is expected to drop the connector and return to the password page with Connect
        // shown.
        assertNull(FragEasyLinkConfig.easylinkConnector);
        assertTrue(activity.page() instanceof WifiPasswordFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vtxt_connect).getVisibility());

        Map<String, String> answer = new HashMap<String, String>();
        answer.put("UUID", "speaker-1");
        answer.put("IP", "127.0.0.1");
        // Pushes a late answer through AndroidEzlinkHandler as if the speaker had replied; the map
        // carries an IP, which the handler needs before it notifies anyone. steps is expected to
        // keep its two entries and the password page to remain.
        AndroidEzlinkHandler.a().a(answer);
        AppFixtures.idle(2500);
        assertEquals(2, activity.steps.size());
        assertTrue(activity.page() instanceof WifiPasswordFragment);
    }
}
