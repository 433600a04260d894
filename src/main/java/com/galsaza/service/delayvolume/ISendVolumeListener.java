/*
 * The play screen calls onTouchStarted and then onTrackingStarted when a drag begins,
 * onVolumeChanged for each user move, and onTrackingStopped on release.
 */
package com.galsaza.service.delayvolume;

/** What a volume slider tells as the user moves it. */
public interface ISendVolumeListener {

    void onVolumeChanged(int vol);

    void onTrackingStarted();

    void onTrackingStopped();

    void onTouchStarted();
}
