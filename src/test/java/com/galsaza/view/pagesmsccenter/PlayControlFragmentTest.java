/*
 * Drives the play screen of MainActivity against real HTTP servers on loopback and checks both
 * what it shows and what it sends. Each test sets the master's fields, may add a slave or a
 * station, and then calls start, which waits until the volume bar matches the master. The helpers
 * then wait on the servers' own fields, so a pass means the request really reached them.
 * Singletons a test touches are reset in tearDown so nothing carries into the next test.
 */
package com.galsaza.view.pagesmsccenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galsaza.AppFixtures;
import com.galsaza.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.albuminfo.AlbumMetadataUpdater;
import com.galsaza.service.WASlaveListDeviceManager;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SpeakerStandIn;
import standin.VTunerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The play screen as the launcher hosts it. It reads what it shows from the speaker stand-ins
 * (master on 127.0.0.1, its slave on 127.0.0.2) and the vTuner stand-in, all on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayControlFragmentTest {
    private final SpeakerStandIn speaker = new SpeakerStandIn("uuid:m", "Kitchen", "SPEAKER_M", "00:22:6C:00:00:01");
    private final SpeakerStandIn slave = new SpeakerStandIn("uuid:s", "Bedroom", "SPEAKER_S", "00:22:6C:00:00:02");
    private final VTunerStandIn vtuner = new VTunerStandIn();
    private int port;
    private DeviceItem device;
    private ActivityController<MainActivity> controller;
    private PlayControlFragment fragment;
    private SeekBar bar;

    @Before
    public void setUp() throws Exception {
        AppFixtures.reset();
        port = speaker.startHttp();
        // 20 is the start volume that every test without its own value expects.
        speaker.volume = 20;
        System.setProperty("galsaza.device.port", String.valueOf(port));
        System.setProperty("galsaza.vtuner.host", vtuner.start());
        // A static field, cleared so that one test's play URL does not carry into the next.
        BasePlayView.currentUrl = "";
        // The stored volume is 0, so the bar reaching the master's volume proves the value was
        // read from the master.
        device = AppFixtures.device("uuid:m", "127.0.0.1", 0);
        device.devProperty = new DeviceProperty();
        // Favourites are registered under this mac through vtuner.register.
        device.devProperty.mac = speaker.mac;
        WAUpnpDeviceManager.getInstance().addDevice(device);
    }

    @After
    public void tearDown() {
        speaker.stop();
        slave.stop();
        vtuner.stop();
        // The slave list and the album observers live in singletons and would otherwise reach the
        // next test.
        WASlaveListDeviceManager.getInstance().setSlaveDevices("uuid:m", new ArrayList<DeviceItem>());
        AlbumMetadataUpdater.getInstance().deleteObservers();
    }

    /** Starts the launcher and waits until the screen shows what the speaker said. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (PlayControlFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        bar = (SeekBar) controller.get().findViewById(R.id.volume_bar);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares with the master's volume field, so tests set that field before calling
                // start.
                return bar.getProgress() == speaker.volume;
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        AppFixtures.waitFor(condition, 5000);
    }

    private void volumes(final int master, final int slaveVolume) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tests with no slave pass 0 for slaveVolume, since that slave is never started or
                // changed.
                return speaker.volume == master && slave.volume == slaveVolume;
            }
        });
    }

    private void withSlave(int volume) throws Exception {
        slave.volume = volume;
        slave.startHttp("127.0.0.2", port);
        // Listed among the master's slaves, so the master reports a group.
        speaker.slaves.add(slave);
    }

    private View icon() {
        return fragment.getView().findViewById(R.id.volume_icon);
    }

    private Set<Long> playStation() {
        speaker.source = "vTuner";
        // The id 1234 in the URL is the station the favourites set is checked for.
        speaker.playUri = "http://127.0.0.1:9/setupapp/play.asp?id=1234";
        return vtuner.register(speaker.mac);
    }

    private View likeButton() {
        return fragment.getView().findViewById(R.id.btn_like);
    }

    private void likeShows(final boolean liked) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog check makes the wait end only when no dialog is showing, not while
                // one covers the button.
                return likeButton().isShown() && likeButton().isSelected() == liked
                        && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            }
        });
    }

    private static int resId(Drawable drawable) {
        // Robolectric's shadow gives the resource id a drawable was loaded from, so a test can
        // tell which picture is set.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void showsTheSpeakersVolumeStationFavouriteAndArt() throws Exception {
        speaker.volume = 30;
        // 1234 is already in the favourites, so the like button must show as selected.
        playStation().add(1234L);
        speaker.albumArtUrl = speaker.imageUrl();
        final List<Object> passedOn = new CopyOnWriteArrayList<Object>();
        AlbumMetadataUpdater.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object args) {
                // Null arguments are recorded as thumbnail and anything else as its first array
                // element, so the order of updates can be checked.
                passedOn.add(args == null ? "thumbnail" : ((Object[]) args)[0]);
            }
        });
        start();
        likeShows(true);
        assertSame(fragment.unmuteDrawable, icon().getBackground());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.albumCoverView.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap bitmap = ((BitmapDrawable) fragment.albumCoverView.getDrawable()).getBitmap();
        // 8 is the width of the bitmap decoded from the image that imageUrl serves.
        assertEquals(8, bitmap.getWidth());
        assertSame(bitmap, ((BitmapDrawable) fragment.albumArtBackground.getDrawable()).getBitmap());
        assertSame(bitmap, BasePlayView.thumbnail);
        // One bitmap object is shared by the cover, the background, the thumbnail and the
        // next-to-last update, and one update with null arguments follows it.
        assertSame(bitmap, passedOn.get(passedOn.size() - 2));
        assertEquals("thumbnail", passedOn.get(passedOn.size() - 1));
    }

    @Test
    public void groupSlideStepsEverySpeakerClampedAndTheIconMutesThemAll() throws Exception {
        speaker.volume = 30;
        withSlave(95);
        start();
        // Going from 30 to 40 is +10 for every speaker: the slave's 95 + 10 = 105 is clamped to
        // 100.
        AppFixtures.slide(bar, 40);
        volumes(40, 100);

        // Muting sends 0 to every speaker; the second tap restores 40 and 100, the values from
        // before the mute.
        AppFixtures.tap(icon());
        volumes(0, 0);
        assertEquals(0, bar.getProgress());
        assertSame(fragment.muteDrawable, icon().getBackground());
        AppFixtures.tap(icon());
        volumes(40, 100);
        assertEquals(40, bar.getProgress());
        assertSame(fragment.unmuteDrawable, icon().getBackground());

        // The slave leaves; a read records that before the screen binds again.
        speaker.slaves.clear();
        WASlaveListDeviceManager.getInstance().setSlaveDevices("uuid:m", new ArrayList<DeviceItem>());
        AppFixtures.slide(bar, 50, 60);
        // Only the master moves now; the former slave stays at 100.
        volumes(60, 100);
        AppFixtures.slide(bar, 0);
        volumes(0, 100);
        // The icon follows the master alone: 0 shows muted although the former slave is still at
        // 100.
        assertSame(fragment.muteDrawable, icon().getBackground());
    }

    @Test
    public void groupSlideToAnEndForcesEverySpeakerThere() throws Exception {
        speaker.volume = 50;
        withSlave(20);
        start();
        // At the top end every speaker goes to 100, although a step of +50 would leave the slave
        // at 70; likewise 0 forces both speakers to 0.
        AppFixtures.slide(bar, 100);
        volumes(100, 100);
        AppFixtures.slide(bar, 0);
        volumes(0, 0);
    }

    @Test
    public void slidingSendsTheVolumeAndZeroShowsMuted() throws Exception {
        start();
        AppFixtures.slide(bar, 35);
        volumes(35, 0);
        // The local DeviceItem is updated as well, not just the speaker.
        assertEquals(35, device.devInfoExt.getVolume());
        assertEquals(35, bar.getProgress());
        assertSame(fragment.unmuteDrawable, icon().getBackground());

        AppFixtures.slide(bar, 0);
        volumes(0, 0);
        assertSame(fragment.muteDrawable, icon().getBackground());
        assertEquals(fragment.getResources().getColor(R.color.volume_muted), bar.getThumbTintList().getDefaultColor());
    }

    @Test
    public void spotifyWithoutArtShowsItsCoverAndASilentSpeakerKeepsWhatIsKnown() throws Exception {
        speaker.source = "SPOTIFY";
        speaker.playUri = "spotify:track:1";
        start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With no album art from the speaker, the cover is a packaged drawable and no
                // bitmap is kept.
                return resId(fragment.albumCoverView.getDrawable()) == R.drawable.audioplay_playhome_001_spotify;
            }
        });
        assertEquals(R.drawable.audioplay_playhome_bg, resId(fragment.albumArtBackground.getDrawable()));
        assertNull(BasePlayView.albumBitmap);
        assertTrue(fragment.isSpotify());
        // A track URI counts for isSpotify but not for isSpotifyShow.
        assertFalse(fragment.isSpotifyShow());

        // With the speaker stopped the next read fails, and the screen keeps the device, its
        // volume of 20 and its source.
        speaker.stop();
        controller.pause().resume();
        AppFixtures.idle(500);
        assertSame(device, WAApplication.instance.currentDevice);
        assertEquals(20, bar.getProgress());
        assertTrue(fragment.isSpotify());
    }

    @Test
    public void menuBarFollowsTheFlagsAndSpotifyShowFollowsTheSource() throws Exception {
        speaker.streamFlags = 1 << 2;
        // Spaces and mixed case in the source and the URI still count, as isSpotifyShow shows.
        speaker.source = " spotify ";
        speaker.playUri = "Spotify:Show:1";
        start();
        assertTrue(fragment.getView().findViewById(R.id.menu_bar).isShown());
        assertTrue(fragment.isSpotifyShow());
        // Changing only the flags hides the bar after the next read; setting menuBarInfo then
        // shows it again under the same flags.
        speaker.streamFlags = 1 << 3;
        menuBarShowsAfterTheRead(false);
        speaker.menuBarInfo = "radio";
        menuBarShowsAfterTheRead(true);
    }

    private void menuBarShowsAfterTheRead(final boolean shown) throws Exception {
        // Pause and resume make the screen read the speaker again, and the wait then checks the
        // bar.
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.getView().findViewById(R.id.menu_bar).isShown() == shown;
            }
        });
    }

    @Test
    public void likeAddsAStationThatIsNoFavourite() throws Exception {
        Set<Long> favourites = playStation();
        // 77 is a different station, so 1234 starts as not liked.
        favourites.add(77L);
        start();
        likeShows(false);
        AppFixtures.tap(likeButton());
        likeShows(true);
        // Two entries means the like added 1234 and left 77 in place.
        assertEquals(2, favourites.size());
        assertTrue(favourites.contains(1234L));
    }

    @Test
    public void likeRemovesAFavourite() throws Exception {
        Set<Long> favourites = playStation();
        favourites.add(1234L);
        start();
        likeShows(true);
        AppFixtures.tap(likeButton());
        likeShows(false);
        // Unliking removes 1234, which was the only entry.
        assertTrue(favourites.isEmpty());
    }

    @Test
    public void refusedTokenShowsNotLikedAndTheToast() throws Exception {
        playStation();
        vtuner.register("other-mac");
        // The device's mac now matches neither mac registered above, so the favourites request is
        // refused.
        device.devProperty.mac = "unknown-mac";
        start();
        AppFixtures.tap(likeButton());
        likeShows(false);
        assertEquals("This song cannot be added to Favorites.", ShadowToast.getTextOfLatestToast());
    }
}
