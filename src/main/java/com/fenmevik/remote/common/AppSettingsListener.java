package com.fenmevik.remote.common;

import com.fenmevik.remote.data.ContentState;

/**
 * Receives the player's settings once a "settinginfo" or "remoconinfo" reply has been stored.
 */
public interface AppSettingsListener {
    void onAppSettingsUpdated(ContentState state);
}
