/*
 * Callback interface whose single method hands the implementer a PlayStatus.
 */
package com.fenmevik.remote.common;

import com.fenmevik.remote.data.PlayStatus;

public interface CommandCallback {

    void onCommand(PlayStatus playStatus);
}
