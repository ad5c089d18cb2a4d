package com.fenmevik.remote.data;

import java.util.List;

public class ListingState extends ContentState {
	public boolean isShowAll = true;
	public boolean isSorted = false;
	public List<LanguageInfo> entries;
	public LanguageInfo selected;
	public RangeInfo sizeRange;
	public RangeInfo bitrateRange;

	/**
	 * reset restores isShowAll and isSorted to these same defaults.
	 */
	public ListingState() {
		this.maxVolume = 150;
	}

	@Override
	public void reset() {
		super.reset();
		this.sizeRange = null;
		this.bitrateRange = null;
		this.isShowAll = true;
		this.isSorted = false;
		this.entries = null;
		this.selected = null;
	}
}
