/*
 * Numeric slider bounds, step, default and current value plus a type tag, built from JSON and
 * passed through Android Parcels in a fixed field order.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderRange implements Parcelable{
    public float min;
    public float max;
    public float interval;
    public float defaultValue;
    public float current;
    public String type;

    public SliderRange() {}

    public static SliderRange fromJson(JSONObject json) {
        SliderRange range = new SliderRange();
        // Each key is read in its own try block, so a missing or non-numeric key leaves just that
        // field at 0, or type at null, without stopping the rest; for example, JSON with only max
        // 10 and min 0 gives interval, defaultValue and current of 0.
        try {
            range.max = (float) json.getDouble("max");
        } catch (JSONException e) {}
        try {
            range.min = (float) json.getDouble("min");
        } catch (JSONException e) {}
        try {
            range.interval = (float) json.getDouble("interval");
        } catch (JSONException e) {}
        try {
            // The JSON key is "default", not defaultValue.
            range.defaultValue = (float) json.getDouble("default");
        } catch (JSONException e) {}
        try {
            range.current = (float) json.getDouble("current");
        } catch (JSONException e) {}
        try {
            range.type = json.getString("type");
        } catch (JSONException e) {}
        return range;
    }

    protected SliderRange(Parcel in) {
        // Read order must match writeToParcel: min, max, interval, defaultValue, current, then
        // type.
        min = in.readFloat();
        max = in.readFloat();
        interval = in.readFloat();
        defaultValue = in.readFloat();
        current = in.readFloat();
        type = in.readString();
    }

    public static final Creator<SliderRange> CREATOR = new Creator<SliderRange>() {
        @Override
        public SliderRange createFromParcel(Parcel in) {
            return new SliderRange(in);
        }

        @Override
        public SliderRange[] newArray(int size) {
            return new SliderRange[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(min);
        dest.writeFloat(max);
        dest.writeFloat(interval);
        dest.writeFloat(defaultValue);
        dest.writeFloat(current);
        dest.writeString(type);
    }
}
