/*
 * Binds the current device to the play screen and turns user actions into device commands.
 * bindDevice reads the device's stored volume, source and art URL. It installs fresh icon and
 * slider listeners that capture the device and whether it has slaves, and it starts the favourite
 * check for vTuner sources. Volume commands and image loads run one at a time on the static
 * single-thread worker, while every view change goes through uiHandler on the main looper. The
 * favourite flow chains a token request, the favourites list and an add or drop request, and each
 * path ends by hiding the progress dialog.
 */
package com.galsaza.view.pagesmsccenter;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galsaza.R;
import com.galsaza.action.DeviceSettingAction;
import com.galsaza.action.log.print_log.LogsUtil;
import com.galsaza.action.vtuner.IVTunerCallback;
import com.galsaza.action.vtuner.IVTunerTokenCallback;
import com.galsaza.action.vtuner.VTunerHttpRequestAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;
import com.galsaza.model.vtuner.VTunerTokerItem;
import com.galsaza.service.WASlaveListDeviceManager;
import com.galsaza.service.delayvolume.ISendVolumeListener;
import com.galsaza.utils.HttpUtils;
import com.skin.SkinResourcesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The play screen of the current device: its album art, its volume row and the vTuner favourite.
 * Its listeners are the nested classes VolumeIconClickListener (volume icon), VolumeSliderListener
 * (volume slider), FavoriteTokenCallback (favourite) and ShowAlbumArtTask (album art shown).
 */
public class PlayControlFragment extends BasePlayView {
    /**
     * Bundle keys for uiHandler messages: a KEY_DELAY_VOLUME message carries a device and a value
     * to store and show, and a KEY_VOLUME_REFRESH message re-shows the bound device's stored
     * volume.
     */
    public static final String KEY_DELAY_VOLUME = "delay_volume";
    public static final String KEY_VOLUME_DEVICE = "volume_device";
    public static final String KEY_VOLUME_VALUE = "volume_value";
    public static final String KEY_VOLUME_REFRESH = "volume_refresh";
    /**
     * Ends with "mac=" so that the stored MAC is appended; the list request adds nothing more,
     * while add and drop requests append favaction and stationid.
     */
    private static final String FAVORITES_URL = "http://" + VTunerHttpRequestAction.SERVICE_HOST + "/setupapp/iriver/asp/browsexml/FavXML.asp?empty=&mac=";

    /** Volume commands and image loads, in order, off the main thread. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Slider position that the group branch measures each change from; it is set on touch and
     * after every move.
     */
    int lastVolume;
    long lastVolumeTime;
    long lastTouchTime;
    Drawable muteDrawable;
    Drawable unmuteDrawable;
    ImageView albumArtView;
    ImageView albumArtBackground;
    ImageView albumCoverView;
    private ImageView volumeIcon;
    private SeekBar volumeBar;
    private View likeButton;
    private View menuBar;
    private DeviceItem boundDevice;
    private VolumeSliderListener volumeListener;
    private long stationId;
    private String stationUrl;
    /**
     * Volume each device had when muted, keyed by UUID so it outlives rebinding; an entry is
     * removed when that device is unmuted.
     */
    private final Map<String, Integer> volumesBeforeMute = new HashMap<String, Integer>();

    /**
     * Runs on the main looper, so slider moves and refreshes change views there; a message flagged
     * with neither key is ignored.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data.getBoolean(KEY_DELAY_VOLUME)) {
                DeviceItem device = (DeviceItem) data.getSerializable(KEY_VOLUME_DEVICE);
                int vol = data.getInt(KEY_VOLUME_VALUE);
                // The value is stored only now, 100 ms after it was sent, and it is shown only if
                // this device is still the bound one.
                device.devInfoExt.setVolume(vol);
                updateVolumeView(device, vol);
            } else if (data.getBoolean(KEY_VOLUME_REFRESH) && boundDevice != null) {
                // Shows whatever volume is stored when the message runs, which a delayed message
                // or a fresh read may have changed; nothing happens when no device is bound.
                updateVolumeView(boundDevice, boundDevice.devInfoExt.getVolume());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_play_control, container, false);
        albumArtView = (ImageView) root.findViewById(R.id.album_art);
        albumArtBackground = (ImageView) root.findViewById(R.id.album_background);
        albumCoverView = (ImageView) root.findViewById(R.id.album_cover);
        volumeIcon = (ImageView) root.findViewById(R.id.volume_icon);
        volumeBar = (SeekBar) root.findViewById(R.id.volume_bar);
        likeButton = root.findViewById(R.id.btn_like);
        menuBar = root.findViewById(R.id.menu_bar);
        muteDrawable = getResources().getDrawable(R.drawable.icon_volume_mute);
        unmuteDrawable = getResources().getDrawable(R.drawable.icon_volume_unmute);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded; updateVolumeView moves the bar with setProgress,
                // which reports fromUser false, so showing a volume never sends one.
                if (fromUser && volumeListener != null) {
                    volumeListener.onVolumeChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Before bindDevice supplies a device, volumeListener is null and touches are
                // ignored. onTouchStarted runs before onTrackingStarted, so lastVolume is seeded
                // before any move.
                if (volumeListener != null) {
                    volumeListener.onTouchStarted();
                    volumeListener.onTrackingStarted();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (volumeListener != null) {
                    volumeListener.onTrackingStopped();
                }
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shown here is hidden at the end of every success and failure path of
                // the favourite flow.
                WAApplication.instance.showProgressDialog(getActivity(), true, null);
                startFavorite(true);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored state is shown at once, and a fresh read then rebinds on success.
        bindDevice(getCurrentDevice());
        readPlayerState(getCurrentDevice());
    }

    /** Asks the speaker what it plays, its volume and its group, and binds it again once that is in. */
    private void readPlayerState(final DeviceItem device) {
        if (device == null) {
            return;
        }
        DeviceSettingAction.getPlayerState(device, new DeviceSettingAction.IPlayerStateRequest() {
            @Override
            public void onSuccess() {
                // onSuccess arrives on the reading thread, so the binding is posted to the main
                // looper.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the rebind if the fragment paused while the read was running.
                        if (isResumed()) {
                            bindDevice(device);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the screen stays as bound, and only a log line is written.
                LogsUtil.info("PLAYER", "state of " + device.ip + " not read, the known one stays: " + error);
            }
        });
    }

    /**
     * Runs once with the stored state and again after each fresh read; every call rebuilds both
     * listeners and, for vTuner, rechecks the favourite.
     */
    private void bindDevice(DeviceItem device) {
        boundDevice = device;
        menuBar.setVisibility(shouldShowMenuBar() ? View.VISIBLE : View.GONE);
        // The like button is hidden on every bind and shown again below only for a vTuner source.
        likeButton.setVisibility(View.GONE);
        if (device == null) {
            // With no device both listeners are dropped, so slider moves and icon clicks do
            // nothing.
            volumeListener = null;
            volumeIcon.setOnClickListener(null);
            return;
        }
        List slaves = WASlaveListDeviceManager.getInstance().getSlaveDevices(device.uuid);
        // A master counts as grouped only when getPlayerState has stored a non-empty slave list
        // for it.
        boolean grouped = slaves != null && !slaves.isEmpty();

        // Each bind installs new listeners; the old ones keep the device they captured but no
        // longer receive events.
        VolumeIconClickListener iconClick = new VolumeIconClickListener();
        iconClick.fragment = this;
        iconClick.device = device;
        iconClick.groupVolume = grouped;
        iconClick.volumeIcon = volumeIcon;
        volumeIcon.setOnClickListener(iconClick);

        volumeListener = new VolumeSliderListener();
        volumeListener.fragment = this;
        volumeListener.device = device;
        volumeListener.groupVolume = grouped;
        // Both flags follow grouped, so the slider's group branch runs exactly for masters with
        // slaves.
        volumeListener.syncSlaves = grouped;
        volumeListener.seekBar = volumeBar;
        volumeListener.volumeIcon = volumeIcon;

        int vol = device.devInfoExt.getVolume();
        updateVolumeView(device, vol);
        showMuted(vol <= 0);

        DeviceInfoExt info = device.devInfoExt;
        // The source is trimmed and uppercased, so " vtuner " also matches.
        if ("VTUNER".equals(info.getSource().trim().toUpperCase())) {
            stationUrl = info.getPlayUri();
            // A play URI with ?id=12345 gives station 12345, the id that the favourite flow looks
            // for in the list.
            stationId = Long.parseLong(Uri.parse(stationUrl).getQueryParameter("id"));
            likeButton.setVisibility(View.VISIBLE);
            startFavorite(false);
        }
        loadAlbumArt(info.getAlbumArtUrl());
    }

    private void showMuted(boolean muted) {
        volumeIcon.setBackground(muted ? muteDrawable : unmuteDrawable);
        volumeBar.setThumbTintList(getThumbTint(muted));
    }

    ColorStateList getThumbTint(boolean muted) {
        // Only the colour resource differs between the two states; the slider listener checks the
        // API level before applying the tint.
        return ColorStateList.valueOf(getResources().getColor(muted ? R.color.volume_muted : R.color.volume_on));
    }

    /** Shows a device's volume in its row; only the bound device has a row. */
    void updateVolumeView(DeviceItem device, int vol) {
        // Matching is by UUID, so a rebuilt DeviceItem for the bound speaker still updates the
        // bar, while calls for any other device change nothing on screen.
        if (boundDevice != null && boundDevice.uuid.equals(device.uuid)) {
            volumeBar.setProgress(vol);
        }
    }

    /**
     * Only sends; the stored volume is left alone. The worker is static and single-threaded, so
     * commands from every instance of this fragment go out in call order, and an album-art load
     * queued earlier delays them.
     */
    void sendVolume(final DeviceItem device, final int vol) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For vol 35 the command is setPlayerCmd:vol:35; a failure is only logged, and
                    // the stored volume is not rolled back.
                    HttpUtils.get(DeviceSettingAction.commandUrl(device.ip, "setPlayerCmd:vol:" + vol));
                } catch (Exception e) {
                    LogsUtil.info("VOLUME", "volume not sent to " + device.ip + ": " + e);
                }
            }
        });
    }

    static void applyVolume(PlayControlFragment fragment, DeviceItem device, int vol) {
        // Stored before sending, so the screen and later steps see the new value at once, whether
        // or not the send succeeds.
        device.devInfoExt.setVolume(vol);
        fragment.sendVolume(device, vol);
    }

    /** The slider moves in the device's own volume units: a change of n is a step of n. */
    static int volumeStep(PlayControlFragment fragment, DeviceItem device, int change) {
        return change;
    }

    /** Mutes the device, and its slaves when grouped, or gives back the volumes they had. */
    static void toggleMute(PlayControlFragment fragment, boolean groupVolume, DeviceItem device, ImageView volumeIcon) {
        // The master's stored volume decides for the whole group: above 0 mutes everyone, and 0 or
        // less restores.
        boolean mute = device.devInfoExt.getVolume() > 0;
        List<DeviceItem> group = new ArrayList<DeviceItem>();
        group.add(device);
        List<DeviceItem> slaves = WASlaveListDeviceManager.getInstance().getSlaveDevices(device.uuid);
        // The slave list is read fresh, but slaves join only when the listener was built for a
        // grouped master.
        if (groupVolume && slaves != null) {
            group.addAll(slaves);
        }
        for (DeviceItem item : group) {
            int vol = 0;
            if (mute) {
                fragment.volumesBeforeMute.put(item.uuid, item.devInfoExt.getVolume());
            } else {
                Integer before = fragment.volumesBeforeMute.remove(item.uuid);
                // For a master at 40 and a slave at 25, a click saves both and sends 0 to each,
                // and the next click sends 40 and 25 back. A device with no saved entry, such as a
                // slave that joined while muted, is sent its current volume.
                vol = before != null ? before : item.devInfoExt.getVolume();
            }
            applyVolume(fragment, item, vol);
            fragment.updateVolumeView(item, vol);
        }
        fragment.showMuted(mute);
    }

    /** Loads the art unless it is already shown; with none, the bundled art for the source shows. */
    private void loadAlbumArt(final String url) {
        // An empty URL is never skipped: it is marked current, the fetch fails because new URL("")
        // throws, and the bundled art shows.
        if (!url.isEmpty() && isCurrentUrl(url)) {
            return;
        }
        setCurrentUrl(url);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    byte[] data = HttpUtils.getBytes(url);
                    // decodeByteArray returns null for data it cannot decode, which also leads to
                    // the bundled art.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                    LogsUtil.info("ALBUM", "album art not loaded from " + url + ": " + e);
                }
                // Runs on the worker thread with the same bitmap, null included.
                setAlbumArt(bitmap);
                ShowAlbumArtTask show = new ShowAlbumArtTask();
                show.fragment = PlayControlFragment.this;
                show.bitmap = bitmap;
                // Views change only on the main looper, so the result is handed over in a
                // ShowAlbumArtTask.
                uiHandler.post(show);
            }
        });
    }

    static void setAlbumBackground(PlayControlFragment fragment, Bitmap bitmap) {
        // A null bitmap leaves the background that ShowAlbumArtTask set from
        // getDefaultBackgroundResId.
        if (bitmap != null) {
            fragment.albumArtBackground.setImageBitmap(bitmap);
        }
        fragment.setThumbnail(bitmap);
    }

    /**
     * Fallback background that ShowAlbumArtTask shows when no art was loaded.
     */
    int getDefaultBackgroundResId() {
        return R.drawable.audioplay_playhome_bg;
    }

    /** Refreshes (add false) or toggles (add true) the favourite state of the playing station. */
    private void startFavorite(boolean add) {
        // The callback copies stationId and stationUrl now, so a rebind before the token arrives
        // does not change which station the flow acts on.
        FavoriteTokenCallback favorite = new FavoriteTokenCallback();
        favorite.fragment = this;
        favorite.add = add;
        favorite.stationId = stationId;
        favorite.url = stationUrl;
        // requestToken stores this MAC first, and the favourites URLs later read it back from
        // VTunerTokerItem.
        VTunerHttpRequestAction.requestToken(boundDevice.devProperty.mac, favorite);
    }

    static void showLiked(PlayControlFragment fragment, boolean liked) {
        // The button's selected state is what shows liked or not liked.
        fragment.likeButton.setSelected(liked);
    }

    static void addFavorite(PlayControlFragment fragment, long stationId) {
        // For station 12345 the URL is FAVORITES_URL, then the stored MAC, then
        // &favaction=add&stationid=12345.
        VTunerHttpRequestAction.request(FAVORITES_URL + VTunerTokerItem.getInstance().getMac() + "&favaction=add&stationid=" + stationId,
                fragment.favoriteChanged(true));
    }

    void removeFavorite(String url, String name, long stationId) {
        // name and url reach only this log line; the request itself uses just the station id.
        LogsUtil.info("VTUNER", "remove favorite " + stationId + " " + name + " " + url);
        VTunerHttpRequestAction.request(FAVORITES_URL + VTunerTokerItem.getInstance().getMac() + "&favaction=drop&stationid=" + stationId,
                favoriteChanged(false));
    }

    private IVTunerCallback favoriteChanged(final boolean liked) {
        // On success the like state is set to the given value without checking the returned list;
        // on failure it is cleared and the error toast shows.
        return new IVTunerCallback() {
            @Override
            public void onSuccess(List<VTunerBaseItem> items) {
                showLiked(PlayControlFragment.this, liked);
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                showLiked(PlayControlFragment.this, false);
                WAApplication.instance.showToast(getActivity(), true, SkinResourcesUtils.getString("playview_This_song_cannot_be_added_to_Favorites_"));
            }
        };
    }

    /**
     * Click handler that passes its captured group flag, device and icon to the fragment.
     */
    static class VolumeIconClickListener implements View.OnClickListener {

        /**
         * Captured at bind time; a later bind installs a new listener instead of updating these
         * fields.
         */
        boolean groupVolume;
        DeviceItem device;
        ImageView volumeIcon;
        PlayControlFragment fragment;

        @Override
        public void onClick(View v) {
            toggleMute(this.fragment, this.groupVolume, this.device, this.volumeIcon);
        }
    }

    static class VolumeSliderListener implements ISendVolumeListener {

        boolean groupVolume;
        boolean syncSlaves;
        DeviceItem device;
        SeekBar seekBar;
        ImageView volumeIcon;
        PlayControlFragment fragment;

        /**
         * SeekBar calls this on the main thread; posting runs the work after the current touch
         * event, still on the main looper.
         */
        @Override
        public void onVolumeChanged(final int vol) {
            // Posted to the fragment's uiHandler, so all view updates below run on that handler's
            // thread.
            this.fragment.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(groupVolume && syncSlaves) {
                        // Apply the same relative change to the master and all of its slaves
                        int change = vol - fragment.lastVolume;
                        int step = volumeStep(fragment, device, change);
                        int currvol = device.devInfoExt.getVolume() + step;
                        // Clamped to 0..100. For example, a device at 95 with step 10 becomes 100.
                        if(currvol <= 0) {
                            currvol = 0;
                        } else if(currvol >= 100) {
                            currvol = 100;
                        }

                        // At the slider extremes every device is forced to exactly 0 or 100, whatever
                        // its own offset.
                        if(vol <= 0) {
                            applyVolume(fragment, device, 0);
                            fragment.updateVolumeView(device, 0);
                        } else if(vol >= 100) {
                            applyVolume(fragment, device, 100);
                            fragment.updateVolumeView(device, 100);
                        } else {
                            applyVolume(fragment, device, currvol);
                            fragment.updateVolumeView(device, currvol);
                        }

                        // The slave list is read again on every move, so slaves stored by a newer
                        // getPlayerState take part at once.
                        List deviceList = WASlaveListDeviceManager.getInstance().getSlaveDevices(device.uuid);
                        // With no slaves left the loop runs for none, and lastVolume and the icon below
                        // are still updated.
                        if(deviceList == null || deviceList.size() <= 0) {
                            deviceList = new ArrayList();
                        }
                        int size = deviceList.size();

                        for(int i = 0; i < size; ++i) {
                            DeviceItem slave = (DeviceItem)deviceList.get(i);
                            if(slave != null) {
                                // Each slave keeps its own level and gets the same step, clamped the
                                // same way.
                                currvol = slave.devInfoExt.getVolume() + step;
                                if(currvol <= 0) {
                                    currvol = 0;
                                } else if(currvol >= 100) {
                                    currvol = 100;
                                }

                                if(vol <= 0) {
                                    applyVolume(fragment, slave, 0);
                                    fragment.updateVolumeView(slave, 0);
                                } else if(vol >= 100) {
                                    applyVolume(fragment, slave, 100);
                                    fragment.updateVolumeView(slave, 100);
                                } else {
                                    applyVolume(fragment, slave, currvol);
                                    fragment.updateVolumeView(slave, currvol);
                                }
                            }
                        }
                    } else {
                        // Here the slider value is sent as it is. Each move queues its own message
                        // and none is cancelled, so the stored volume follows the slider 100 ms
                        // behind, one step at a time.
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        // The flagged message is handled 100 ms later, while the volume is sent right
                        // away.
                        bundle.putBoolean(PlayControlFragment.KEY_DELAY_VOLUME, true);
                        bundle.putSerializable(PlayControlFragment.KEY_VOLUME_DEVICE, device);
                        bundle.putInt(PlayControlFragment.KEY_VOLUME_VALUE, vol);
                        msg.setData(bundle);
                        fragment.uiHandler.sendMessageDelayed(msg, 100L);
                        fragment.sendVolume(device, vol);
                    }

                    // Becomes the base for the next delta in the group branch.
                    fragment.lastVolume = vol;
                    // The icon and thumb follow the slider value, not the device volumes computed
                    // above.
                    if(vol <= 0) {
                        // setThumbTintList exists only from API 21.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setThumbTintList(fragment.getThumbTint(true));
                        }
                        if(fragment.muteDrawable != null) {
                            volumeIcon.setBackground(fragment.muteDrawable);
                        }
                    } else {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekBar.setThumbTintList(fragment.getThumbTint(false));
                        }
                        if(fragment.unmuteDrawable != null) {
                            volumeIcon.setBackground(fragment.unmuteDrawable);
                        }
                    }

                }
            });
        }

        @Override
        public void onTrackingStopped() {
            // Each release queues one refresh and none is cancelled; when it runs it re-shows
            // whichever device is bound at that time, not necessarily this listener's.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean(PlayControlFragment.KEY_VOLUME_REFRESH, true);
            msg.setData(bundle);
            // Refresh message handled 6 s after the user lets go of the slider.
            this.fragment.uiHandler.sendMessageDelayed(msg, 6000L);
            if(this.device != null) {
                this.device.devInfoExt.volumeStatus.setAdjusting(false);
                this.device.devInfoExt.volumeStatus.notifyChanged();
            }

            // Receivers must match this action string exactly, including its trailing space.
            WAApplication.instance.sendBroadcast(new Intent("volume update "));
        }

        @Override
        public void onTrackingStarted() {
            this.fragment.lastVolumeTime = System.currentTimeMillis();
            if(this.device != null) {
                // Marks the device as being adjusted until onTrackingStopped clears it.
                this.device.devInfoExt.volumeStatus.setAdjusting(true);
                this.device.devInfoExt.volumeStatus.notifyChanged();
            }

        }

        @Override
        public void onTouchStarted() {
            // Seeds lastVolume from the slider so the first delta is measured from the touch point.
            this.fragment.lastVolume = this.seekBar.getProgress();
            this.fragment.lastVolumeTime = System.currentTimeMillis();
            this.fragment.lastTouchTime = System.currentTimeMillis();
        }
    }

    /**
     * Once the token is available, fetches the favorites list and then toggles or refreshes the
     * favorite state of stationId.
     */
    static class FavoriteTokenCallback implements IVTunerTokenCallback {

        /**
         * Only passed on to removeFavorite, which logs it.
         */
        String url;
        boolean add;
        long stationId;
        PlayControlFragment fragment;

        @Override
        public void onSuccess() {
            // Runs on the main thread once the token has arrived, and lists the favourites for the
            // MAC the token was requested for.
            VTunerHttpRequestAction.request(FAVORITES_URL + VTunerTokerItem.getInstance().getMac(), new IVTunerCallback() {
                @Override
                public void onSuccess(List<VTunerBaseItem> arr) {
                    boolean bLike = false;
                    // An empty or null list in add mode means the station cannot already be a
                    // favorite, so it is added directly.
                    if(arr != null && arr.size() > 0 || !add) {
                        int i = 0;

                        // arr may be null here only when add is false, so the size falls back to 0.
                        for(int size = arr == null ? 0 : arr.size(); i < size; ++i) {
                            VTunerBaseItem item = arr.get(i);
                            // Only Station items can match stationId.
                            if(item.type.equals("Station")) {
                                // The cast holds because parseItems creates a VTunerStationItem
                                // exactly when the type is "Station".
                                VTunerStationItem sItem = (VTunerStationItem)item;
                                if(sItem.id == stationId) {
                                    bLike = true;
                                    break;
                                }
                            }
                        }

                        // Without add only the favorite state is refreshed
                        if(!add) {
                            showLiked(fragment, bLike);
                            WAApplication.instance.showProgressDialog(fragment.getActivity(), false, null);
                        } else if(bLike) {
                            // When the station is already a favourite a click drops it, and
                            // otherwise it is added, so each press of the like button toggles.
                            fragment.removeFavorite(url, null, stationId);
                        } else {
                            addFavorite(fragment, stationId);
                        }

                    } else {
                        addFavorite(fragment, stationId);
                    }
                }

                @Override
                public void onFailure(Throwable arg0) {
                    // Both failure paths hide the progress dialog, show the state as not liked and
                    // show the same toast.
                    WAApplication.instance.showProgressDialog(fragment.getActivity(), false, null);
                    showLiked(fragment, false);
                    WAApplication.instance.showToast(fragment.getActivity(), true, SkinResourcesUtils.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                }
            });
        }

        @Override
        public void onFailure(Throwable arg0) {
            WAApplication.instance.showProgressDialog(this.fragment.getActivity(), false, null);
            showLiked(this.fragment, false);
            WAApplication.instance.showToast(this.fragment.getActivity(), true, SkinResourcesUtils.getString("playview_This_song_cannot_be_added_to_Favorites_"));
        }
    }

    static class ShowAlbumArtTask implements Runnable {

        Bitmap bitmap;
        PlayControlFragment fragment;

        @Override
        public void run() {
            // A null bitmap falls back to bundled artwork. The cover image depends on whether the
            // source is Spotify.
            if(this.bitmap == null) {
                this.fragment.albumArtView.setImageResource(R.drawable.audioplay_playhome_001);
                this.fragment.albumArtBackground.setImageResource(this.fragment.getDefaultBackgroundResId());
                // The source comes from the application's current device, not from the device
                // bound to this fragment.
                DeviceItem device = WAApplication.instance.currentDevice;
                if(device == null) {
                    // Without a current device the cover view keeps its previous image. The art and
                    // background are still reset.
                    return;
                }

                // Trimmed and uppercased, so " spotify " also counts as the SPOTIFY source.
                String source = device.devInfoExt.getSource().trim();
                if(source.toUpperCase().equals("SPOTIFY")) {
                    this.fragment.albumCoverView.setImageResource(R.drawable.audioplay_playhome_001_spotify);
                } else {
                    this.fragment.albumCoverView.setImageResource(R.drawable.global_images);
                }
            } else {
                // Only the cover view takes a loaded bitmap here; the background gets it through
                // setAlbumBackground below.
                this.fragment.albumCoverView.setImageBitmap(this.bitmap);
            }

            // Runs for null bitmaps too, except when the early return above is taken.
            setAlbumBackground(this.fragment, this.bitmap);
        }
    }
}
