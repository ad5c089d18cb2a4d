/*
 * Root XML handler that gathers playlists: each playlist child adds a new PlayList to handle its
 * subtree, and an entry found at this level goes into the first playlist.
 */
package com.fenmevik.remote.data;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class PlayListParser implements XmlHandler {
	public ArrayList<PlayList> playLists;

	@Override
	public XmlHandler onChildElement(String tag) {
		if (tag.equals("playlist")) {
			if (playLists == null) {
				playLists = new ArrayList<>();
			}

			PlayList pl = new PlayList();
			playLists.add(pl);
			return pl;
		} else if (tag.equals("entry")) {
			if (playLists == null) {
				playLists = new ArrayList<>();
			}

			// An entry that comes before any playlist creates an unnamed first PlayList to hold
			// it.
			if (playLists.size() == 0) {
				PlayList pl = new PlayList();
				playLists.add(pl);
			}
			PlayList pl = playLists.get(0);
			// The first playlist may have had no entries of its own.
			if (pl.items == null) {
				pl.items = new ArrayList<>();
			}
			PlayListItem item = new PlayListItem();
			item.index = pl.items.size();
			pl.items.add(item);

			return item;
		}
		return null;
	}

	@Override
	public void onElementStart(String tag, Attributes attributes) {

	}

	@Override
	public void onText(String curTag, String text) {

	}
}
