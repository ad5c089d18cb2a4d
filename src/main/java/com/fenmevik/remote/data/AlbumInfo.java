/*
 * Album state layered on MediaInfo, with a page size of 100 set in the constructor; unlocking and
 * reset each clear album fields beyond what the base class clears.
 */
package com.fenmevik.remote.data;

import android.graphics.Bitmap;

public class AlbumInfo extends MediaInfo {
    public String genre;
    public String artist;
    public String[] files;
    public String albumTitle;
    public String coverUrl;
    public String thumbUrl;
    public Bitmap albumArt;
    public boolean scanned = false;
    public int sampleCount;

    public AlbumInfo() {
        limit = 100;
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        // Cover and thumbnail URLs are dropped along with the item list when unlocking.
        if (!locked) {
            coverUrl = null;
            thumbUrl = null;
        }
    }

    @Override
    public void reset() {
        super.reset();
        files = null;
        genre = null;
        thumbUrl = null;
        albumArt = null;
    }
}
