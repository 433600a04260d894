/*
 * Playback state of one speaker: source, play URI, album-art URL and volume. getPlayerState and
 * the volume controls write it, and the play screen reads it. The strings start empty, so callers
 * can trim or test them without a null check unless a setter stores null.
 */
package com.galsaza.model;

import java.io.Serializable;
import java.util.Observable;

/** What the speaker plays and its volume. */
public class DeviceInfoExt implements Serializable {
    private String source = "";
    private String playUri = "";
    private String albumArtUrl = "";
    private int volume;
    /**
     * Observable is not Serializable, so a serialized copy of this object starts with no
     * observers.
     */
    public VolumeStatus volumeStatus = new VolumeStatus();

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPlayUri() {
        return playUri;
    }

    public void setPlayUri(String playUri) {
        this.playUri = playUri;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public void setAlbumArtUrl(String albumArtUrl) {
        this.albumArtUrl = albumArtUrl;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** Tells its observers whether the volume is being adjusted. */
    public static class VolumeStatus extends Observable implements Serializable {
        private boolean adjusting;

        public void setAdjusting(boolean adjusting) {
            this.adjusting = adjusting;
        }

        public void notifyChanged() {
            // Without setChanged, notifyObservers does nothing; observers receive the flag as a
            // Boolean.
            setChanged();
            notifyObservers(adjusting);
        }
    }
}
