/*
 * Fields hold what the remote reports for one screen; setLoaded(false) clears only the playlists,
 * while reset clears most fields along with the loaded flag.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.control.browse.FileDirectory;

import java.util.ArrayList;

/**
 * Mutable per-screen content state. Subclasses set maxVolume and extend reset and setLoaded.
 */
public class ContentState {
	public ArrayList<PlayList> playLists;
	public FileDirectory fileDirectory;
	public boolean isMuted;
	public boolean isFullScreen = false;
	public RangeInfo playRateRange;
	public RangeInfo volumeRange;
	private boolean loaded = false;

	public int sectionEnd;
	public String requiredVersion;
	public String launchedVersion;
	public int sectionStart;
	public int seekValue;
	public boolean isMinimized = false;
	public boolean isSectionRepeat = false;
	public String seekType;
	/**
	 * Not set here, so it stays 0 unless a subclass constructor sets it.
	 */
	public int maxVolume;

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
		if (loaded == false) {
			playLists = null;
		}
	}

	public boolean getLoaded() {
		return this.loaded;
	}

	/**
	 * Leaves isFullScreen, isMinimized, seekValue, seekType and maxVolume untouched.
	 */
	public void reset() {
		this.playLists = null;
		this.fileDirectory = null;
		this.isMuted = false;
		this.playRateRange = null;
		this.volumeRange = null;
		// Assigned directly rather than through setLoaded, so a subclass's setLoaded override does
		// not run during reset.
		this.loaded = false;
		this.requiredVersion = null;
		this.launchedVersion = null;
		this.isSectionRepeat = false;
		this.sectionStart = 0;
		this.sectionEnd = 0;
	}
}
