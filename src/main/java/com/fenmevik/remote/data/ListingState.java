/*
 * Adds language entries, a selected entry, and size and caption-sync ranges to the shared content
 * state, with a maxVolume of 150; reset clears these and restores the flag defaults.
 */
package com.fenmevik.remote.data;

import java.util.List;

public class ListingState extends ContentState {
	public boolean isCaptionShown = true;
	public boolean isLangChangeable = false;
	public List<LanguageInfo> entries;
	public LanguageInfo selected;
	public RangeInfo sizeRange;
	public RangeInfo captionSyncRange;

	/**
	 * reset restores isCaptionShown and isLangChangeable to these same defaults.
	 */
	public ListingState() {
		this.maxVolume = 150;
	}

	@Override
	public void reset() {
		super.reset();
		this.sizeRange = null;
		this.captionSyncRange = null;
		this.isCaptionShown = true;
		this.isLangChangeable = false;
		this.entries = null;
		this.selected = null;
	}
}
