/*
 * Fills one playlist entry from SAX-style callbacks and carries it between components as a
 * Parcelable. Attribute values arrive through onElementStart (entry, ref, duration) and text
 * through onText (title, author, name). index is not set in this class, so a caller must assign it
 * before the entry element starts for playIndex to fall back to it.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

/**
 * One entry of an ASX playlist: &lt;entry playindex=".."&gt;&lt;title/&gt;&lt;author/&gt;&lt;name/&gt;
 * &lt;ref href=".."/&gt;&lt;duration value=".."/&gt;&lt;/entry&gt;. The entry's child elements come back to
 * this handler.
 */
public class PlayListItem implements XmlHandler, Parcelable {
	public int index;
	public int playIndex;
	public String path;
	public String title;
	public String artist;
	public String name;
	public String duration;

	public PlayListItem() {
	}

	@Override
	public XmlHandler onChildElement(String tag) {
		// Returning this for every tag sends all nested elements here; unknown tags simply match
		// no branch.
		return this;
	}

	@Override
	public void onElementStart(String tag, Attributes attributes) {
		if (tag.equals("entry")) {
			String value = attributes.getValue("playindex");
			// Without the PC's index the parse order stands in for it.
			playIndex = value != null ? Integer.parseInt(value) : index;
		} else if (tag.equals("ref")) {
			path = attributes.getValue("href");
		} else if (tag.equals("duration")) {
			// Duration is kept as the raw attribute text, not converted to a number.
			duration = attributes.getValue("value");
		}
	}

	@Override
	public void onText(String curTag, String text) {
		if (curTag.equals("title")) {
			title = text;
		} else if (curTag.equals("author")) {
			// The author element is stored as artist.
			artist = text;
		} else if (curTag.equals("name")) {
			name = text;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here must match the reads in PlayListItem(Parcel): two ints, then five strings.
		dest.writeInt(this.index);
		dest.writeInt(this.playIndex);
		dest.writeString(this.path);
		dest.writeString(this.title);
		dest.writeString(this.artist);
		dest.writeString(this.name);
		dest.writeString(this.duration);
	}

	protected PlayListItem(Parcel in) {
		this.index = in.readInt();
		this.playIndex = in.readInt();
		this.path = in.readString();
		this.title = in.readString();
		this.artist = in.readString();
		this.name = in.readString();
		this.duration = in.readString();
	}

	public static final Parcelable.Creator<PlayListItem> CREATOR = new Parcelable.Creator<PlayListItem>() {
		@Override
		public PlayListItem createFromParcel(Parcel source) {
			return new PlayListItem(source);
		}

		@Override
		public PlayListItem[] newArray(int size) {
			return new PlayListItem[size];
		}
	};
}
