package com.galsaza.view.pagesmsccenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galsaza.AppFixtures;
import com.galsaza.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.albuminfo.AlbumMetadataUpdater;
import com.galsaza.service.WASlaveListDeviceManager;
import com.galsaza.service.WAUpnpDeviceManager;
import com.galsaza.view.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The play screen as the launcher hosts it, with the speaker and vTuner stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlFragmentTest {
    private final SpeakerStandIn speaker = new SpeakerStandIn("m", "Kitchen", "SPEAKER_M", "00:22:6C:00:00:01");
    private final VTunerStandIn vtuner = new VTunerStandIn();
    private DeviceItem device;
    private PlayControlFragment fragment;
    private SeekBar bar;

    @Before
    public void setUp() throws Exception {
        AppFixtures.reset();
        System.setProperty("galsaza.device.port", String.valueOf(speaker.startHttp()));
        System.setProperty("galsaza.vtuner.host", vtuner.start());
        BasePlayView.currentUrl = "";
        device = AppFixtures.device("uuid:m", "127.0.0.1", 20);
        device.devProperty = new DeviceProperty();
        device.devProperty.mac = speaker.mac;
        WAUpnpDeviceManager.getInstance().addDevice(device);
    }

    @After
    public void tearDown() {
        speaker.stop();
        vtuner.stop();
        WASlaveListDeviceManager.getInstance().setSlaveDevices("uuid:m", new CopyOnWriteArrayList<DeviceItem>());
        AlbumMetadataUpdater.getInstance().deleteObservers();
    }

    private void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFixtures.idle(100);
        fragment = (PlayControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        bar = (SeekBar) activity.findViewById(R.id.volume_bar);
    }

    /** The user drags the slider to a value and lets go. */
    private void slide(int to) throws Exception {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onProgressChanged(bar, to, true);
        listener.onStopTrackingTouch(bar);
        AppFixtures.idle(200);
    }

    private void speakerVolume(final int vol) throws Exception {
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return speaker.volume == vol;
            }
        }, 5000);
    }

    private List<DeviceItem> slaves(int... volumes) {
        List<DeviceItem> slaves = new CopyOnWriteArrayList<DeviceItem>();
        for (int i = 0; i < volumes.length; i++) {
            slaves.add(AppFixtures.device("uuid:s" + i, "127.0.0.1", volumes[i]));
        }
        WASlaveListDeviceManager.getInstance().setSlaveDevices("uuid:m", slaves);
        return slaves;
    }

    private int[] volumes(DeviceItem... devices) {
        int[] volumes = new int[devices.length];
        for (int i = 0; i < devices.length; i++) {
            volumes[i] = devices[i].devInfoExt.getVolume();
        }
        return volumes;
    }

    @Test
    public void slidingSendsTheVolumeAndZeroShowsMuted() throws Exception {
        start();
        assertEquals(20, bar.getProgress());
        slide(35);
        speakerVolume(35);
        assertEquals(35, device.devInfoExt.getVolume());
        assertEquals(35, bar.getProgress());
        assertSame(fragment.unmuteDrawable, ((ImageView) fragment.getView().findViewById(R.id.volume_icon)).getBackground());

        slide(0);
        speakerVolume(0);
        assertSame(fragment.muteDrawable, ((ImageView) fragment.getView().findViewById(R.id.volume_icon)).getBackground());
        assertEquals(fragment.getResources().getColor(R.color.volume_muted), bar.getThumbTintList().getDefaultColor());
    }

    @Test
    public void groupSlidingStepsEveryDeviceClampedAndExtremesForce() throws Exception {
        device.devInfoExt.setVolume(50);
        List<DeviceItem> slaves = slaves(95, 20);
        start();
        slide(60);
        assertTrue(Arrays.equals(new int[]{60, 100, 30}, volumes(device, slaves.get(0), slaves.get(1))));
        speakerVolume(30);
        slide(100);
        assertTrue(Arrays.equals(new int[]{100, 100, 100}, volumes(device, slaves.get(0), slaves.get(1))));
        slide(0);
        assertTrue(Arrays.equals(new int[]{0, 0, 0}, volumes(device, slaves.get(0), slaves.get(1))));
        speakerVolume(0);
    }

    @Test
    public void volumeIconMutesAndUnmutesTheGroup() throws Exception {
        List<DeviceItem> slaves = slaves(70);
        start();
        View icon = fragment.getView().findViewById(R.id.volume_icon);
        icon.performClick();
        assertTrue(Arrays.equals(new int[]{0, 0}, volumes(device, slaves.get(0))));
        assertEquals(0, bar.getProgress());
        assertSame(fragment.muteDrawable, icon.getBackground());
        speakerVolume(0);

        icon.performClick();
        assertTrue(Arrays.equals(new int[]{20, 70}, volumes(device, slaves.get(0))));
        assertEquals(20, bar.getProgress());
        assertSame(fragment.unmuteDrawable, icon.getBackground());
        speakerVolume(70);
    }

    @Test
    public void albumArtIsLoadedShownAndPassedOnOrTheBundledArtShown() throws Exception {
        HttpServer art = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        art.createContext("/cover.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/global_images.png"));
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            }
        });
        art.start();
        final List<Object> passedOn = new CopyOnWriteArrayList<Object>();
        AlbumMetadataUpdater.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object args) {
                passedOn.add(args == null ? "thumbnail" : ((Object[]) args)[0]);
            }
        });
        String base = "http://127.0.0.1:" + art.getAddress().getPort();
        device.devInfoExt.setAlbumArtUrl(base + "/cover.png");
        start();
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return passedOn.size() == 2;
            }
        }, 5000);
        Bitmap bitmap = (Bitmap) passedOn.get(0);
        assertSame(bitmap, ((BitmapDrawable) fragment.albumCoverView.getDrawable()).getBitmap());
        assertSame(bitmap, ((BitmapDrawable) fragment.albumArtBackground.getDrawable()).getBitmap());
        assertSame(bitmap, BasePlayView.thumbnail);

        device.devInfoExt.setSource("Spotify");
        device.devInfoExt.setAlbumArtUrl(base + "/missing.png");
        start();
        AppFixtures.idle(500);
        art.stop(0);
        assertEquals(R.drawable.audioplay_playhome_001_spotify, shadowOf(fragment.albumCoverView.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.audioplay_playhome_bg, shadowOf(fragment.albumArtBackground.getDrawable()).getCreatedFromResId());
        assertEquals(null, BasePlayView.albumBitmap);
    }

    @Test
    public void menuBarFollowsTheFlagsAndSpotifyFollowsTheSource() throws Exception {
        device.devStatus.streamFlags = 1 << 2;
        start();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.menu_bar).getVisibility());
        device.devStatus.streamFlags = 1 << 3;
        assertFalse(fragment.shouldShowMenuBar());
        device.devStatus.menuBarInfo = "radio";
        assertTrue(fragment.shouldShowMenuBar());

        assertFalse(fragment.isSpotify());
        device.devInfoExt.setSource(" spotify ");
        device.devInfoExt.setPlayUri("spotify:track:1");
        assertTrue(fragment.isSpotify());
        assertFalse(fragment.isSpotifyShow());
        device.devInfoExt.setPlayUri("Spotify:Show:1");
        assertTrue(fragment.isSpotifyShow());
    }

    private View likeButton() {
        return fragment.getView().findViewById(R.id.btn_like);
    }

    private void likeShows(final boolean liked) throws Exception {
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likeButton().isSelected() == liked && !ShadowDialog.getLatestDialog().isShowing();
            }
        }, 5000);
    }

    private Set<Long> playStation() {
        device.devInfoExt.setSource("vTuner");
        device.devInfoExt.setPlayUri("http://127.0.0.1:9/setupapp/play.asp?id=1234");
        return vtuner.register(speaker.mac);
    }

    @Test
    public void likeAddsAStationThatIsNoFavourite() throws Exception {
        Set<Long> favourites = playStation();
        favourites.add(77L);
        start();
        assertEquals(View.VISIBLE, likeButton().getVisibility());
        likeButton().performClick();
        likeShows(true);
        assertEquals(2, favourites.size());
        assertTrue(favourites.contains(1234L));
    }

    @Test
    public void bindShowsAFavouriteAsLikedAndLikeRemovesIt() throws Exception {
        Set<Long> favourites = playStation();
        favourites.add(1234L);
        start();
        AppFixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likeButton().isSelected();
            }
        }, 5000);
        assertTrue(favourites.contains(1234L));
        likeButton().performClick();
        likeShows(false);
        assertTrue(favourites.isEmpty());
    }

    @Test
    public void refusedTokenShowsNotLikedAndTheToast() throws Exception {
        playStation();
        vtuner.register("other-mac");
        device.devProperty.mac = "unknown-mac";
        start();
        likeButton().performClick();
        likeShows(false);
        assertEquals("This song cannot be added to Favorites.", ShadowToast.getTextOfLatestToast());
    }
}
