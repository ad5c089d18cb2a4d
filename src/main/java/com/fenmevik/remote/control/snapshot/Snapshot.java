/*
 * Carries one snapshot image's file path so it can travel through Intents and Bundles as a
 * Parcelable. The path is the only field written, and the Parcel constructor reads it back from
 * the same position.
 */
package com.fenmevik.remote.control.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

public class Snapshot implements Parcelable {

    public String path;

    public Snapshot(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
    }

    protected Snapshot(Parcel in) {
        this.path = in.readString();
    }

    public static final Creator<Snapshot> CREATOR = new Creator<Snapshot>() {
        @Override
        public Snapshot createFromParcel(Parcel source) {
            return new Snapshot(source);
        }

        @Override
        public Snapshot[] newArray(int size) {
            return new Snapshot[size];
        }
    };
}
