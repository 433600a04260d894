/*
 * Checks start-up against the device list. A known device opens the play screen with its stored
 * volume, and an empty list opens the add flow once. It also checks the resource-name lookup, the
 * password store and the SSID helper at their edges.
 */
package com.galsaza;

import android.widget.SeekBar;

import com.galsaza.app.WAApplication;
import com.galsaza.db.LocalWifiPwd;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.view.MainActivity;
import com.galsaza.view.pagesmsccenter.PlayControlFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.skin.SkinResourcesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start and the core rules its pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppFixtures.reset();
    }

    @Test
    public void startsOnThePlayScreenOfTheKnownDevice() throws Exception {
        DeviceItem device = AppFixtures.device("uuid:a", "127.0.0.1", 42);
        // Added before the activity exists, so MainActivity finds it when it is created.
        WAUpnpDeviceManager.getInstance().addDevice(device);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFixtures.idle(100);
        assertSame(device, WAApplication.instance.currentDevice);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PlayControlFragment);
        // No speaker is started here, so the 42 can only come from the DeviceItem itself.
        assertEquals(42, ((SeekBar) activity.findViewById(R.id.volume_bar)).getProgress());
        // Null means a known device does not open the add flow.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoDeviceOpensTheDeviceAddFlowOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LinkDeviceAddActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes the intent, so null after a pause and resume means the
        // flow was not started a second time.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void skinStringsFallBackToTheKey() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The key names a string resource, so its text comes back; the sentence names none,
        // getIdentifier gives 0, and the sentence itself is returned.
        assertEquals("Found %d devices", SkinResourcesUtils.getString("adddevice_Found____devices"));
        String sentence = "Found %s Master %s Speaker (these Master Speakers may have additional Speakers paired.";
        assertEquals(sentence, SkinResourcesUtils.getString(sentence));
        assertNotNull(SkinResourcesUtils.getDrawable(WAApplication.instance, 0, "deviceaddflow_passwordinput_001"));
        // An unknown drawable name gives null rather than an exception.
        assertNull(SkinResourcesUtils.getDrawable(WAApplication.instance, 0, "no_such_picture"));
    }

    @Test
    public void wifiPasswordsAreKeptPerSsid() {
        LocalWifiPwd store = new LocalWifiPwd(WAApplication.instance);
        store.savePassword("\"Home\"", "one");
        store.savePassword("\"Office\"", "two");
        // A second save under the same SSID replaces the first, so Home reads three.
        store.savePassword("\"Home\"", "three");
        assertEquals("three", store.getPassword("\"Home\""));
        assertEquals("two", store.getPassword("\"Office\""));
        // An SSID that was never saved reads as an empty string, not null.
        assertEquals("", store.getPassword("\"Cafe\""));
        // Quotes and apostrophes in both the SSID and the password must come back unchanged.
        store.savePassword("it's \"quoted\"", "x'y");
        assertEquals("x'y", store.getPassword("it's \"quoted\""));
    }

    @Test
    public void ssidIsShownWithoutItsQuotes() {
        assertEquals("Home", WAApplication.getSsidDisplayName("\"Home\""));
        assertEquals("Home", WAApplication.getSsidDisplayName("Home"));
        // A lone quote is not a pair, so it is kept; a pair around nothing leaves the empty
        // string.
        assertEquals("\"", WAApplication.getSsidDisplayName("\""));
        assertEquals("", WAApplication.getSsidDisplayName("\"\""));
    }
}
