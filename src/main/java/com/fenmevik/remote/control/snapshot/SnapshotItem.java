/*
 * Carries a single snapshot path as a Parcelable, so it can be put into Android Intents or
 * Bundles.
 */
package com.fenmevik.remote.control.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotItem implements Parcelable
{

    public String path;

    public SnapshotItem(String path) {
        this.path = path;
    }

    /**
     * Must read fields in the same order that writeToParcel writes them; here that is only path.
     */
    protected SnapshotItem(Parcel in) {
        path = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<SnapshotItem> CREATOR = new Creator<SnapshotItem>()
    {
        @Override
        public SnapshotItem createFromParcel(Parcel in) {
            return new SnapshotItem(in);
        }

        @Override
        public SnapshotItem[] newArray(int size) {
            return new SnapshotItem[size];
        }
    };

}
