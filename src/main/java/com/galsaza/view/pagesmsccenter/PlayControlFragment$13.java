package com.galsaza.view.pagesmsccenter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.WASlaveListDeviceManager;
import com.galsaza.service.delayvolume.ISendVolumeListener;

import java.util.ArrayList;
import java.util.List;

class PlayControlFragment$13 implements ISendVolumeListener {

    boolean groupVolume;
    boolean syncSlaves;
    DeviceItem device;
    SeekBar seekBar;
    ImageView volumeIcon;
    PlayControlFragment fragment;

    @Override
    public void onVolumeChanged(final int vol) {
        // Posted to the fragment's uiHandler, so all view updates below run on that handler's
        // thread.
        this.fragment.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(groupVolume && syncSlaves) {
                    // Apply the same relative change to the master and all of its slaves
                    int oldvol = vol - fragment.lastVolume;
                    int step = PlayControlFragment.access$4900(fragment, device, oldvol);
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
                        PlayControlFragment.access$4000(fragment, device, 0);
                        fragment.updateVolumeView(device, 0);
                    } else if(vol >= 100) {
                        PlayControlFragment.access$4000(fragment, device, 100);
                        fragment.updateVolumeView(device, 100);
                    } else {
                        PlayControlFragment.access$4000(fragment, device, currvol);
                        fragment.updateVolumeView(device, currvol);
                    }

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
                                PlayControlFragment.access$4000(fragment, slave, 0);
                                fragment.updateVolumeView(slave, 0);
                            } else if(vol >= 100) {
                                PlayControlFragment.access$4000(fragment, slave, 100);
                                fragment.updateVolumeView(slave, 100);
                            } else {
                                PlayControlFragment.access$4000(fragment, slave, currvol);
                                fragment.updateVolumeView(slave, currvol);
                            }
                        }
                    }
                } else {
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
                if(vol <= 0) {
                    // setThumbTintList exists only from API 21.
                    if(Build.VERSION.SDK_INT >= 21) {
                        seekBar.setThumbTintList(fragment.getThumbTint(true));
                    }
                    if(fragment.muteDrawable != null) {
                        volumeIcon.setBackground(fragment.muteDrawable);
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= 21) {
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
