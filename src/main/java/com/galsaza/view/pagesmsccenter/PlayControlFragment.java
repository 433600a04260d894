package com.galsaza.view.pagesmsccenter;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.galsaza.action.vtuner.VTunerHttpRequestAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerTokerItem;
import com.galsaza.service.WASlaveListDeviceManager;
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
 * Its listeners are the classes PlayControlFragment$12 (volume icon), $13 (volume slider), $15
 * (favourite) and $36 (album art shown).
 */
public class PlayControlFragment extends BasePlayView {
    public static final String KEY_DELAY_VOLUME = "delay_volume";
    public static final String KEY_VOLUME_DEVICE = "volume_device";
    public static final String KEY_VOLUME_VALUE = "volume_value";
    public static final String KEY_VOLUME_REFRESH = "volume_refresh";
    private static final String FAVORITES_URL = "http://" + VTunerHttpRequestAction.SERVICE_HOST + "/setupapp/iriver/asp/browsexml/FavXML.asp?empty=&mac=";

    /** Volume commands and image loads, in order, off the main thread. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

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
    private PlayControlFragment$13 volumeListener;
    private long stationId;
    private String stationUrl;
    private final Map<String, Integer> volumesBeforeMute = new HashMap<String, Integer>();

    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data.getBoolean(KEY_DELAY_VOLUME)) {
                DeviceItem device = (DeviceItem) data.getSerializable(KEY_VOLUME_DEVICE);
                int vol = data.getInt(KEY_VOLUME_VALUE);
                device.devInfoExt.setVolume(vol);
                updateVolumeView(device, vol);
            } else if (data.getBoolean(KEY_VOLUME_REFRESH) && boundDevice != null) {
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
                if (fromUser && volumeListener != null) {
                    volumeListener.onVolumeChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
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
                WAApplication.instance.showProgressDialog(getActivity(), true, null);
                startFavorite(true);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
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
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            bindDevice(device);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                LogsUtil.info("PLAYER", "state of " + device.ip + " not read, the known one stays: " + error);
            }
        });
    }

    private void bindDevice(DeviceItem device) {
        boundDevice = device;
        menuBar.setVisibility(shouldShowMenuBar() ? View.VISIBLE : View.GONE);
        likeButton.setVisibility(View.GONE);
        if (device == null) {
            volumeListener = null;
            volumeIcon.setOnClickListener(null);
            return;
        }
        List slaves = WASlaveListDeviceManager.getInstance().getSlaveDevices(device.uuid);
        boolean grouped = slaves != null && !slaves.isEmpty();

        PlayControlFragment$12 iconClick = new PlayControlFragment$12();
        iconClick.fragment = this;
        iconClick.device = device;
        iconClick.groupVolume = grouped;
        iconClick.volumeIcon = volumeIcon;
        volumeIcon.setOnClickListener(iconClick);

        volumeListener = new PlayControlFragment$13();
        volumeListener.fragment = this;
        volumeListener.device = device;
        volumeListener.groupVolume = grouped;
        volumeListener.syncSlaves = grouped;
        volumeListener.seekBar = volumeBar;
        volumeListener.volumeIcon = volumeIcon;

        int vol = device.devInfoExt.getVolume();
        updateVolumeView(device, vol);
        showMuted(vol <= 0);

        DeviceInfoExt info = device.devInfoExt;
        if ("VTUNER".equals(info.getSource().trim().toUpperCase())) {
            stationUrl = info.getPlayUri();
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
        return ColorStateList.valueOf(getResources().getColor(muted ? R.color.volume_muted : R.color.volume_on));
    }

    /** Shows a device's volume in its row; only the bound device has a row. */
    void updateVolumeView(DeviceItem device, int vol) {
        if (boundDevice != null && boundDevice.uuid.equals(device.uuid)) {
            volumeBar.setProgress(vol);
        }
    }

    void sendVolume(final DeviceItem device, final int vol) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.get(DeviceSettingAction.commandUrl(device.ip, "setPlayerCmd:vol:" + vol));
                } catch (Exception e) {
                    LogsUtil.info("VOLUME", "volume not sent to " + device.ip + ": " + e);
                }
            }
        });
    }

    static void access$4000(PlayControlFragment fragment, DeviceItem device, int vol) {
        device.devInfoExt.setVolume(vol);
        fragment.sendVolume(device, vol);
    }

    /** The slider moves in the device's own volume units: a change of n is a step of n. */
    static int access$4900(PlayControlFragment fragment, DeviceItem device, int change) {
        return change;
    }

    /** Mutes the device, and its slaves when grouped, or gives back the volumes they had. */
    static void access$4700(PlayControlFragment fragment, boolean groupVolume, DeviceItem device, ImageView volumeIcon) {
        boolean mute = device.devInfoExt.getVolume() > 0;
        List<DeviceItem> group = new ArrayList<DeviceItem>();
        group.add(device);
        List<DeviceItem> slaves = WASlaveListDeviceManager.getInstance().getSlaveDevices(device.uuid);
        if (groupVolume && slaves != null) {
            group.addAll(slaves);
        }
        for (DeviceItem item : group) {
            int vol = 0;
            if (mute) {
                fragment.volumesBeforeMute.put(item.uuid, item.devInfoExt.getVolume());
            } else {
                Integer before = fragment.volumesBeforeMute.remove(item.uuid);
                vol = before != null ? before : item.devInfoExt.getVolume();
            }
            access$4000(fragment, item, vol);
            fragment.updateVolumeView(item, vol);
        }
        fragment.showMuted(mute);
    }

    /** Loads the art unless it is already shown; with none, the bundled art for the source shows. */
    private void loadAlbumArt(final String url) {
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
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                    LogsUtil.info("ALBUM", "album art not loaded from " + url + ": " + e);
                }
                setAlbumArt(bitmap);
                PlayControlFragment$36 show = new PlayControlFragment$36();
                show.fragment = PlayControlFragment.this;
                show.bitmap = bitmap;
                uiHandler.post(show);
            }
        });
    }

    static void access$3600(PlayControlFragment fragment, Bitmap bitmap) {
        if (bitmap != null) {
            fragment.albumArtBackground.setImageBitmap(bitmap);
        }
        fragment.setThumbnail(bitmap);
    }

    int getDefaultBackgroundResId() {
        return R.drawable.audioplay_playhome_bg;
    }

    /** Refreshes (add false) or toggles (add true) the favourite state of the playing station. */
    private void startFavorite(boolean add) {
        PlayControlFragment$15 favorite = new PlayControlFragment$15();
        favorite.fragment = this;
        favorite.add = add;
        favorite.stationId = stationId;
        favorite.url = stationUrl;
        VTunerHttpRequestAction.requestToken(boundDevice.devProperty.mac, favorite);
    }

    static void access$5500(PlayControlFragment fragment, boolean liked) {
        fragment.likeButton.setSelected(liked);
    }

    static void access$5700(PlayControlFragment fragment, long stationId) {
        VTunerHttpRequestAction.request(FAVORITES_URL + VTunerTokerItem.getInstance().getMac() + "&favaction=add&stationid=" + stationId,
                fragment.favoriteChanged(true));
    }

    void removeFavorite(String url, String name, long stationId) {
        LogsUtil.info("VTUNER", "remove favorite " + stationId + " " + name + " " + url);
        VTunerHttpRequestAction.request(FAVORITES_URL + VTunerTokerItem.getInstance().getMac() + "&favaction=drop&stationid=" + stationId,
                favoriteChanged(false));
    }

    private IVTunerCallback favoriteChanged(final boolean liked) {
        return new IVTunerCallback() {
            @Override
            public void onSuccess(List<VTunerBaseItem> items) {
                access$5500(PlayControlFragment.this, liked);
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                access$5500(PlayControlFragment.this, false);
                WAApplication.instance.showToast(getActivity(), true, SkinResourcesUtils.getString("playview_This_song_cannot_be_added_to_Favorites_"));
            }
        };
    }
}
