package com.fenmevik.remote.data;

import com.fenmevik.remote.control.browse.FileDirectory;

import java.util.ArrayList;

/**
 * Mutable per-screen content state. Subclasses set pageSize and extend reset and setLoaded.
 */
public class ContentState {
	public ArrayList<PlayList> playLists;
	public FileDirectory fileDirectory;
	public boolean isReady;
	public boolean isLoading = false;
	public RangeInfo volumeRange;
	public RangeInfo progressRange;
	private boolean loaded = false;

	public int position;
	public String title;
	public String path;
	public int index;
	public int total;
	public boolean isDirty = false;
	public boolean isRefreshing = false;
	public String sortKey;
	public int pageSize;

	/**
	 * Clearing loaded also drops playLists; setting it to true keeps them.
	 */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
		if (loaded == false) {
			playLists = null;
		}
	}

	public boolean getLoaded() {
		return this.loaded;
	}

	public boolean isLoaded() { return getLoaded(); }

	public boolean isConnected() { return getLoaded(); }

	/**
	 * Leaves isLoading, isDirty, total, sortKey and pageSize untouched.
	 */
	public void reset() {
		this.playLists = null;
		this.fileDirectory = null;
		this.isReady = false;
		this.volumeRange = null;
		this.progressRange = null;
		this.loaded = false;
		this.title = null;
		this.path = null;
		this.isRefreshing = false;
		this.index = 0;
		this.position = 0;
	}
}
