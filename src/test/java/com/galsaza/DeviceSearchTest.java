/*
 * Runs the add flow against a speaker that answers the app's search and, in the first test, serves
 * its status over HTTP. The speaker is static and is started once for the class. A semaphore holds
 * back its answer to the search until startTheApp has both activities up. galsaza.ssdp.port keeps
 * pointing at the speaker for every test, because AppFixtures.reset leaves that property alone.
 */
package com.galsaza;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.view.MainActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import standin.SpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device search that the app sends when it starts, answered by a speaker stand-in that is on
 * the network before the app starts, as a speaker set up earlier is.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    /**
     * Built with plain speaker-1, yet the bound device is expected as uuid:speaker-1.
     */
    private static final SpeakerStandIn speaker = new SpeakerStandIn("speaker-1", "Living Room", "SPEAKER_1A2B", "00:22:6C:1A:2B:3C");
    private static int speakerPort;
    private ActivityController<MainActivity> main;
    private ActivityController<LinkDeviceAddActivity> flow;

    @BeforeClass
    public static void speakerOnTheNetwork() throws Exception {
        speaker.receivedSsid = "HomeWifi";
        speaker.volume = 25;
        // No permits at start, so the search is not answered until startTheApp releases one.
        speaker.searchAnswerPermits = new Semaphore(0);
        speakerPort = speaker.startHttp();
        System.setProperty("galsaza.ssdp.port", String.valueOf(speaker.startSearch()));
    }

    @AfterClass
    public static void speakerOff() {
        speaker.stop();
        // Later test classes in the same run would otherwise search a stopped speaker.
        System.setProperty("galsaza.ssdp.port", "9");
    }

    @Before
    public void setUp() {
        AppFixtures.reset();
        AppFixtures.connectWifi("HomeWifi");
    }

    private void startTheApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no device known, MainActivity starts the add flow; Robolectric only records that
        // intent, so the test builds the activity from it.
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(opened);
        flow = Robolectric.buildActivity(LinkDeviceAddActivity.class, opened).setup();
        // The speaker answers the app's search once the launcher is up.
        speaker.searchAnswerPermits.release();
    }

    @Test
    public void aSpeakerOnTheNetworkIsFoundAndConfirmBindsThePlayScreenToIt() throws Exception {
        // Set after reset, which points the device port elsewhere, so the app reads this speaker's
        // status.
        System.setProperty("galsaza.device.port", String.valueOf(speakerPort));
        startTheApp();
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits up to 10 s, since the search answer and the status read run on real
                // threads.
                return ((TextView) flow.get().findViewById(R.id.txt_search_results)).getText().toString().startsWith("Found 1 Master")
                        && flow.get().findViewById(R.id.btn_confirm).isShown();
            }
        }, 10000);
        AppFixtures.tap(flow.get().findViewById(R.id.btn_confirm));
        assertTrue(flow.get().isFinishing());

        // The resume lets MainActivity take up the device chosen in the flow before its fields are
        // checked.
        main.pause().resume();
        DeviceItem bound = WAApplication.instance.currentDevice;
        assertEquals("uuid:speaker-1", bound.uuid);
        assertEquals("Living Room", bound.deviceName);
        assertEquals(speaker.mac, bound.devProperty.mac);
        assertEquals(2, bound.devStatus.netStat);
        final SeekBar bar = (SeekBar) main.get().findViewById(R.id.volume_bar);
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getProgress() == 25;
            }
        }, 5000);
        // The speaker's own volume field reaching 40 shows that the slide was sent over HTTP.
        AppFixtures.slide(bar, 40);
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return speaker.volume == 40;
            }
        }, 5000);
    }

    @Test
    public void aSpeakerWhoseStatusCantBeReadIsNotAdded() throws Exception {
        // galsaza.device.port stays at the value reset gives it, not speakerPort, so the status
        // read gets no answer from this speaker.
        startTheApp();
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flow.get().findViewById(R.id.btn_dev_add).isShown();
            }
        }, 10000);
        // The page that offers to add a device is up, yet the speaker that was found was not
        // added.
        assertTrue(WAUpnpDeviceManager.getInstance().getDevices().isEmpty());
    }
}
