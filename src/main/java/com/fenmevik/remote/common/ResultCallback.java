/*
 * Callback interface whose single method hands the implementer a MediaInfo.
 */
package com.fenmevik.remote.common;

import com.fenmevik.remote.data.MediaInfo;

public interface ResultCallback {
    void onResult(MediaInfo mediaInfo);
}
