/*
 * Holds arrays of lyrics units in a SparseArray keyed by int.
 */
package com.fenmevik.remote.data;

import android.util.SparseArray;

public class LyricsData {
	public SparseArray<LyricsUnit[]> lyrics;
}
