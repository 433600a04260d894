/*
 * Base fragment for playback screens. It keeps album art, thumbnail and the last album-art URL in
 * static fields, so every subclass instance shares them, and sends album-art changes to
 * AlbumMetadataUpdater. Each device query reads WAApplication.instance.currentDevice afresh, and
 * the menu-bar and Spotify checks are derived from that device's status and extended info.
 */
package com.galsaza.view.pagesmsccenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumMetadataUpdater;
import com.galsaza.model.menubar.MenuBar;
import com.galsaza.model.menubar.MenuBarConstantsImpl;

public class BasePlayView extends Fragment {

    protected static String className = "";
    public static Bitmap thumbnail = null;
    public static Bitmap albumBitmap = null;
    public static BitmapDrawable albumDrawable = null;

    protected static String currentUrl = "";

    protected String defaultImageName = "unkown_image";

     protected boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set from the runtime subclass, so the most recently created play view overwrites the
        // shared static value for all instances.
        className = getClass().getName();
    }

    protected void setAlbumArt(Bitmap bitmap) {
        albumBitmap = bitmap;
        // The drawable is kept in step with albumBitmap, so a null bitmap clears both.
        if(bitmap == null) {albumDrawable = null;}
        else {
            albumDrawable = new BitmapDrawable(bitmap);
        }
        // The bitmap goes out wrapped in a one-element array, even when it is null.
        AlbumMetadataUpdater.getInstance().updateAlbumArt(new Object[]{bitmap});
    }

    protected void setThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
        // Only null is passed here; the new thumbnail lives in the static field.
        AlbumMetadataUpdater.getInstance().updateThumbnail(null);
    }

    protected boolean shouldShowMenuBar() {
        boolean bVis = false;
        DeviceItem currentDevice = getCurrentDevice();
        if(currentDevice != null && currentDevice.devStatus != null) {
            MenuBar menubar = new MenuBar(currentDevice.devStatus.featureFlags, currentDevice.devStatus.streamFlags, currentDevice.devStatus.capabilityFlags);
            // True when item 1 or 2 is present or menuBarInfo is non-empty; for example, no items
            // but menuBarInfo "x" still gives true.
            bVis = MenuBarConstantsImpl.hasItem(menubar, 1) || MenuBarConstantsImpl.hasItem(menubar, 2) || !TextUtils.isEmpty(currentDevice.devStatus.menuBarInfo);
        }
        return bVis;
    }

    protected DeviceItem getCurrentDevice() {
        // May be null when no device is selected, which the callers below check for.
        return WAApplication.instance.currentDevice;
    }

    protected DeviceInfoExt getCurrentDeviceInfo() {
        DeviceItem currentSDevice = WAApplication.instance.currentDevice;
        return currentSDevice != null?currentSDevice.devInfoExt:null;
    }

    protected boolean isSpotify() {
        boolean b = false;
        DeviceInfoExt deviceInfo = getCurrentDeviceInfo();
        if(deviceInfo != null) {
            String source = deviceInfo.getSource();
            // Trimming and upper-casing let " spotify " match.
            if(!TextUtils.isEmpty(source) && source.trim().toUpperCase().equals("SPOTIFY")) {
                b = true;
            }
        }
        return b;
    }

    protected boolean isSpotifyShow() {
        boolean b = false;
        DeviceInfoExt deviceInfo = getCurrentDeviceInfo();
        if(deviceInfo != null) {
            String source = deviceInfo.getSource();
            String playmedium = deviceInfo.getPlayUri();
            // Both sides are upper-cased, so "spotify:show:abc" matches the "SPOTIFY:SHOW" prefix.
            if(!TextUtils.isEmpty(source) && source.trim().toUpperCase().equals("SPOTIFY") && playmedium.trim().toUpperCase().startsWith("spotify:show".toUpperCase())) {
                b = true;
            }
        }
        return b;
    }

    protected boolean isCurrentDevice(DeviceInfoExt deviceInfo) {
        // A device counts as current when its album-art URL equals the stored shared URL.
        return isCurrentUrl(deviceInfo.getAlbumArtUrl());
    }

    protected boolean isCurrentUrl(String url) {
        // A null url gives false while currentUrl is non-null.
        return currentUrl.equals(url);
    }

    protected void setCurrentUrl(String url) {
        currentUrl = url;
    }
}
