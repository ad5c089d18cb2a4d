package com.fenmevik.remote.data;

import android.graphics.Bitmap;

public class ImageContentState extends ContentState {
	public String[] imagePaths;
	public String cachePath;
	public String album;
	public String artist;
	public String thumbPath;
	public int rotation;
	public boolean isHighQuality = false;
	public String url;
	public Bitmap thumbnail;

	public ImageContentState() {
		// Image listings page by 100; ListingState uses 150.
		this.maxVolume = 100;
	}

	@Override
	public void setLoaded(boolean loaded) {
		super.setLoaded(loaded);
		// Unloading also drops the thumb and cache paths. reset keeps thumbPath, album and
		// rotation.
		if (!loaded) {
			this.thumbPath = null;
			this.cachePath = null;
		}
	}

	@Override
	public void reset() {
		super.reset();
		this.imagePaths = null;
		this.artist = null;
		this.cachePath = null;
		this.thumbnail = null;
	}

}
