package com.fenmevik.remote.data;

import android.graphics.Bitmap;

public class ImageContentState extends ContentState {
	public String[] eqPresets;
	public String lyricsUrl;
	public String repeatMode;
	public String eqPreset;
	public String lyricsServerFlag;
	public int tabIndex;
	public boolean isEqOn = false;
	public String shuffleMode;
	public Bitmap thumbnail;

	public ImageContentState() {
		// Audio volume tops out at 100; ListingState uses 150.
		this.maxVolume = 100;
	}

	@Override
	public void setLoaded(boolean loaded) {
		super.setLoaded(loaded);
		// Unloading also drops the lyrics server flag and URL. reset keeps lyricsServerFlag, repeatMode and
		// tabIndex.
		if (!loaded) {
			this.lyricsServerFlag = null;
			this.lyricsUrl = null;
		}
	}

	@Override
	public void reset() {
		super.reset();
		this.eqPresets = null;
		this.eqPreset = null;
		this.lyricsUrl = null;
		this.thumbnail = null;
	}

}
