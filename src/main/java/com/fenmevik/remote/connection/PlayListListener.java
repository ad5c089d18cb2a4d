/*
 * Receives a list of PlayList objects through one callback.
 */
package com.fenmevik.remote.connection;

import com.fenmevik.remote.data.PlayList;

import java.util.ArrayList;

public interface PlayListListener {
    void onPlayListReceived(ArrayList<PlayList> playLists);
}
