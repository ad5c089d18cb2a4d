/*
 * A numeric range with min, max, step interval, default and current value plus a type string, read
 * from JSON and passed between components as a Parcelable.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RangeInfo implements Parcelable {
	public float min;
	public float max;
	public float interval;
	public float defaultValue;
	public float current;
	public String type;

	public RangeInfo() {
	}

	/**
	 * Each key is read in its own try, so a missing or non-numeric one leaves that field at 0
	 * (type at null) without affecting the rest; for {"min":0,"max":10}, interval, default and
	 * current stay 0. Values are read as double and narrowed to float.
	 */
	public static RangeInfo parse(JSONObject obj) {
		RangeInfo rinfo = new RangeInfo();
		try {
			rinfo.max = (float)obj.getDouble("max");
		} catch (JSONException e) {

		}
		try {
			rinfo.min = (float)obj.getDouble("min");
		} catch (JSONException e) {

		}

		try {
			rinfo.interval = (float) obj.getDouble("interval");
		} catch (JSONException e) {

		}

		try {
			rinfo.defaultValue = (float) obj.getDouble("default");
		} catch (JSONException e) {

		}

		try {
			rinfo.current = (float) obj.getDouble("current");
		} catch (JSONException e) {

		}

		try {
			rinfo.type = obj.getString("type");
		} catch (JSONException e) {

		}

		return rinfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match RangeInfo(Parcel).
		dest.writeFloat(this.min);
		dest.writeFloat(this.max);
		dest.writeFloat(this.interval);
		dest.writeFloat(this.defaultValue);
		dest.writeFloat(this.current);
		dest.writeString(this.type);
	}

	protected RangeInfo(Parcel in) {
		this.min = in.readFloat();
		this.max = in.readFloat();
		this.interval = in.readFloat();
		this.defaultValue = in.readFloat();
		this.current = in.readFloat();
		this.type = in.readString();
	}

	public static final Creator<RangeInfo> CREATOR = new Creator<RangeInfo>() {
		@Override
		public RangeInfo createFromParcel(Parcel source) {
			return new RangeInfo(source);
		}

		@Override
		public RangeInfo[] newArray(int size) {
			return new RangeInfo[size];
		}
	};
}
