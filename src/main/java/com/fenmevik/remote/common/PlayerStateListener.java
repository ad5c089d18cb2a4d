package com.fenmevik.remote.common;

import com.fenmevik.remote.data.PlayerState;

/**
 * Receives each player state report that ControlActivity routes to its fragments.
 */
public interface PlayerStateListener {
    void onPlayerStateUpdated(PlayerState state);
}
