/*
 * One process-wide Observable. Both methods mark it changed and pass the same array to every
 * observer, so observers can tell art from thumbnail only by the array they receive.
 */
package com.galsaza.model.albuminfo;

import java.util.Observable;

/** Passes the album art and thumbnail changes on to its observers. */
public class AlbumMetadataUpdater extends Observable {
    private static final AlbumMetadataUpdater instance = new AlbumMetadataUpdater();

    public static AlbumMetadataUpdater getInstance() {
        return instance;
    }

    public void updateAlbumArt(Object[] args) {
        setChanged();
        notifyObservers(args);
    }

    public void updateThumbnail(Object[] args) {
        setChanged();
        notifyObservers(args);
    }
}
