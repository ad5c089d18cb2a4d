/*
 * Callback that receives playlists; RemoteSession keeps one in its listener field.
 */
package com.fenmevik.remote.net;

import com.fenmevik.remote.data.Playlist;

import java.util.ArrayList;

public interface ItemListener {
	void onPlaylists(ArrayList<Playlist> playlists);
}
