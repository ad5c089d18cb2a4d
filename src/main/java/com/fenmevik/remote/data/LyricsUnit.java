/*
 * Holds one timed lyric line and passes it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order and types, because a
 * Parcel is read back positionally.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sync line of the lyrics XML. start stays -1 when the attribute is missing.
 */
public class LyricsUnit implements Parcelable {
	public int start = -1;
	public int hidden;
	public int line;
	public String lang;
	public String type;
	public String text;

	public LyricsUnit() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here must match the reads in LyricsUnit(Parcel): three ints, then three strings.
		dest.writeInt(this.start);
		dest.writeInt(this.hidden);
		dest.writeInt(this.line);
		dest.writeString(this.lang);
		dest.writeString(this.type);
		dest.writeString(this.text);
	}

	protected LyricsUnit(Parcel in) {
		this.start = in.readInt();
		this.hidden = in.readInt();
		this.line = in.readInt();
		this.lang = in.readString();
		this.type = in.readString();
		this.text = in.readString();
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild LyricsUnit objects from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<LyricsUnit> CREATOR = new Parcelable.Creator<LyricsUnit>() {
		@Override
		public LyricsUnit createFromParcel(Parcel source) {
			return new LyricsUnit(source);
		}

		@Override
		public LyricsUnit[] newArray(int size) {
			return new LyricsUnit[size];
		}
	};
}
