/*
 * Shared mutable paging and playback state that AlbumInfo and VideoInfo extend, with limit set by
 * each subclass constructor.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.control.browse.Directory;

import java.util.ArrayList;

public class MediaInfo {
    public ArrayList<PlayList> items;
    public Directory browser;
    public int total;
    public boolean busy;
    public SliderRange volumeRange;
    public SliderRange speedRange;
    public String title;
    public String path;
    public String thumbnailUrl;
    public boolean hasMore = false;
    public boolean loading = false;
    public int limit;
    public int index;
    public int page;
    private boolean locked = false;
    public boolean shuffled = false;

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Unlocking discards the loaded items, while locking keeps them.
        if (!locked) {
            items = null;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Clears content and position, but leaves total, hasMore, loading, limit and thumbnailUrl as
     * they were.
     */
    public void reset() {
        items = null;
        browser = null;
        busy = false;
        volumeRange = null;
        speedRange = null;
        locked = false;
        title = null;
        path = null;
        shuffled = false;
        index = 0;
        page = 0;
    }
}
