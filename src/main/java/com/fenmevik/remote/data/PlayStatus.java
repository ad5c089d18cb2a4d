/*
 * Parses a "state" response into a playback snapshot and carries it through Android Parcels.
 * fromMessage sets only the fields whose params are present, so absent ones keep their defaults: 0
 * for position and duration, null for path, title and state, -1 for the two indexes and 0 for
 * delay. writeToParcel and the Parcel constructor must keep the same field order, and a null state
 * survives the trip as an empty string.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.socket.RemoteResponse;

public class PlayStatus implements Parcelable {
    public int position;
    public int duration;
    public String path;
    public String title;
    public PlayState state;
    /**
     * -1 means the message had no such param; a present value is parsed with 0 as the fallback, so
     * -1 only ever signals absence.
     */
    public int playIndex = -1;
    public int tabIndex = -1;
    public int networkDelay = 0;

    public PlayStatus() {}

    public static PlayStatus fromMessage(RemoteResponse msg) {
        PlayStatus status = null;
        String cmd = msg.getString("cmd");
        // Any cmd other than "state" yields null.
        if (!StringUtils.isBlank(cmd)
                && "state".equals(cmd)) {
            status = new PlayStatus();
            Object value = msg.getParam("duration");
            if (value != null) {
                status.duration = StringUtils.parseInt(
                        (String) value, 0);
            }
            value = msg.getParam("pos");
            if (value != null) {
                status.position = StringUtils.parseInt(
                        (String) value, 0);
            }
            value = msg.getParam("playstate");
            if (value != null) {
                // Unknown state strings leave state null, since fromValue returns null for them.
                status.state = PlayState.fromValue((String) value);
            }
            value = msg.getParam("ppath");
            if (value != null) {
                status.path = (String) value;
            }
            value = msg.getParam("title");
            if (value != null) {
                status.title = (String) value;
            }
            value = msg.getParam("playindex");
            if (value != null) {
                status.playIndex = StringUtils.parseInt(
                        (String) value, 0);
            }
            value = msg.getParam("tabindex");
            if (value != null) {
                status.tabIndex = StringUtils.parseInt(
                        (String) value, 0);
            }
            value = msg.getParam("networkdelay");
            if (value != null) {
                status.networkDelay = StringUtils.parseInt(
                        (String) value, 0);
            }
        }
        return status;
    }

    protected PlayStatus(Parcel in) {
        playIndex = -1;
        tabIndex = -1;
        networkDelay = 0;

        // Reads must mirror writeToParcel's order exactly; a mismatch would shift every later
        // field.
        position = in.readInt();
        duration = in.readInt();
        path = in.readString();
        title = in.readString();
        playIndex = in.readInt();
        tabIndex = in.readInt();
        // The empty string written for a null state reads back as null, because fromValue treats
        // blank input as null.
        state = PlayState.fromValue(in.readString());
        networkDelay = in.readInt();
    }

    public static final Creator<PlayStatus> CREATOR = new Creator<PlayStatus>() {
        @Override
        public PlayStatus createFromParcel(Parcel in) {
            return new PlayStatus(in);
        }

        @Override
        public PlayStatus[] newArray(int size) {
            return new PlayStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(duration);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeInt(playIndex);
        dest.writeInt(tabIndex);
        // Written as getValue's lowercase string so fromValue can restore the same constant.
        dest.writeString(state == null ? "" : state.getValue());
        dest.writeInt(networkDelay);
    }
}
