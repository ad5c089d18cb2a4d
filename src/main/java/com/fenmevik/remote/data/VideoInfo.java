/*
 * Video state on MediaInfo with a page size of 150, picture sliders, play options and a LocaleInfo
 * list with its selected entry.
 */
package com.fenmevik.remote.data;

import java.util.List;

public class VideoInfo extends MediaInfo {
    public SliderRange brightness;
    public SliderRange contrast;
    public boolean autoPlay = true;
    public boolean shuffle = false;
    public List<LocaleInfo> entries;
    public LocaleInfo selected;

    public VideoInfo() {
        limit = 150;
    }

    @Override
    public void reset() {
        // Reset restores autoPlay to true and shuffle to false, matching the field initialisers.
        super.reset();
        brightness = null;
        contrast = null;
        autoPlay = true;
        shuffle = false;
        entries = null;
        selected = null;
    }
}
