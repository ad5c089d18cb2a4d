/*
 * One playlist filled by an XML walk through XmlHandler: the playlist element's name and
 * staticname attributes are read on start, and each entry child becomes a PlayListItem that
 * handles its own subtree. It also moves between components as a Parcelable.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class PlayList implements XmlHandler, Parcelable {
	public String name;
	public String staticName;
	public ArrayList<PlayListItem> items;

	public PlayList() {
	}

	@Override
	public XmlHandler onChildElement(String tag) {
		// items stays null until the first entry; each item's index is its position, so the third
		// entry gets 2.
		if (tag.equals("entry")) {
			if (items == null) {
				items = new ArrayList<>();
			}

			PlayListItem item = new PlayListItem();
			item.index = items.size();
			items.add(item);
			return item;
		}
		return null;
	}

	@Override
	public void onElementStart(String tag, Attributes attributes) {
		if (tag.equals("playlist")) {
			name = attributes.getValue("name");
			staticName = attributes.getValue("staticname");
		}
	}

	@Override
	public void onText(String curTag, String text) {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.staticName);
		// Written with writeTypedList and read with createTypedArrayList of PlayListItem.CREATOR,
		// a matching pair.
		dest.writeTypedList(this.items);
	}

	protected PlayList(Parcel in) {
		this.name = in.readString();
		this.staticName = in.readString();
		this.items = in.createTypedArrayList(PlayListItem.CREATOR);
	}

	public static final Parcelable.Creator<PlayList> CREATOR = new Parcelable.Creator<PlayList>() {
		@Override
		public PlayList createFromParcel(Parcel source) {
			return new PlayList(source);
		}

		@Override
		public PlayList[] newArray(int size) {
			return new PlayList[size];
		}
	};
}
