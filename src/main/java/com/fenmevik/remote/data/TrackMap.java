package com.fenmevik.remote.data;

import android.util.SparseArray;

public class TrackMap {
    /**
     * Each int key maps to its own array of LyricsUnit.
     */
    public SparseArray<LyricsUnit[]> lyrics;
}
