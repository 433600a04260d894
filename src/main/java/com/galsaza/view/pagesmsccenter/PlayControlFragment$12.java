package com.galsaza.view.pagesmsccenter;

import android.view.View;
import android.widget.ImageView;

import com.galsaza.model.DeviceItem;

/**
 * Click handler that passes its captured group flag, device and icon to the fragment.
 */
class PlayControlFragment$12 implements View.OnClickListener {

    boolean groupVolume;
    DeviceItem device;
    ImageView volumeIcon;
    PlayControlFragment fragment;

    @Override
    public void onClick(View v) {
        PlayControlFragment.access$4700(this.fragment, this.groupVolume, this.device, this.volumeIcon);
    }
}
