package com.galsaza.view.pagesmsccenter;

import android.graphics.Bitmap;

import com.galsaza.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

class PlayControlFragment$36 implements Runnable {

    Bitmap bitmap;
    PlayControlFragment fragment;

    @Override
    public void run() {
        // A null bitmap falls back to bundled artwork. The cover image depends on whether the
        // source is Spotify.
        if(this.bitmap == null) {
            this.fragment.albumArtView.setImageResource(R.drawable.audioplay_playhome_001);
            this.fragment.albumArtBackground.setImageResource(this.fragment.getDefaultBackgroundResId());
            DeviceItem device = WAApplication.instance.currentDevice;
            if(device == null) {
                // Without a current device the cover view keeps its previous image. The art and
                // background are still reset.
                return;
            }

            String source = device.devInfoExt.getSource().trim();
            if(source.toUpperCase().equals("SPOTIFY")) {
                this.fragment.albumCoverView.setImageResource(R.drawable.audioplay_playhome_001_spotify);
            } else {
                this.fragment.albumCoverView.setImageResource(R.drawable.global_images);
            }
        } else {
            this.fragment.albumCoverView.setImageBitmap(this.bitmap);
        }

        // Runs for null bitmaps too, except when the early return above is taken.
        PlayControlFragment.access$3600(this.fragment, this.bitmap);
    }
}
