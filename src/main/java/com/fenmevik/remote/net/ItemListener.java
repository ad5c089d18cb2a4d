package com.fenmevik.remote.net;

import com.fenmevik.remote.data.PlayList;

import java.util.ArrayList;

public interface ItemListener {
	void onPlaylists(ArrayList<PlayList> playlists);
}
