/*
 * Snapshot of remote playback read from a response whose cmd is "state": position, duration, path,
 * title, play state and indexes. parse fills only the params that are present, so absent ones keep
 * the field defaults. The object moves between components as a Parcelable.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.socket.RemoteResponse;

public class PlayerState implements Parcelable {
	public int position;
	public int duration;
	public String path;
	public String title;
	public PlaybackCommand playState;
	/**
	 * -1 stays when the response has no playindex or tabindex.
	 */
	public int playIndex = -1;
	public int tabIndex = -1;
	public int networkDelay = 0;


	/**
	 * Returns null unless cmd is "state"; each param is optional and, when present, is cast to
	 * String.
	 */
	public static PlayerState parse(RemoteResponse resp) {
		String cmd = resp.getString("cmd");
		if (StringUtils.isEmpty(cmd) || !"state".equals(cmd)) {
			return null;
		}
		PlayerState state = new PlayerState();
		Object duration = resp.getParam("duration");
		if (duration != null) {
			state.duration = StringUtils.parseInt((String) duration, 0);
		}
		Object pos = resp.getParam("pos");
		if (pos != null) {
			state.position = StringUtils.parseInt((String) pos, 0);
		}
		Object playState = resp.getParam("playstate");
		if (playState != null) {
			state.playState = PlaybackCommand.fromValue((String) playState);
		}
		Object path = resp.getParam("ppath");
		if (path != null) {
			state.path = (String) path;
		}

		Object title = resp.getParam("title");
		if (title != null) {
			state.title = (String) title;
		}

		Object playIndex = resp.getParam("playindex");
		if(playIndex != null){
			// A present key is parsed with 0 as the fallback, so only an absent key leaves -1.
			state.playIndex = StringUtils.parseInt((String) playIndex, 0);
		}
		Object tabIndex = resp.getParam("tabindex");
		if(tabIndex != null){
			state.tabIndex = StringUtils.parseInt((String) tabIndex, 0);
		}
		Object networkDelay = resp.getParam("networkdelay");
		if(networkDelay != null){
			state.networkDelay = StringUtils.parseInt((String)networkDelay, 0);
		}

		return state;
	}

	public PlayerState() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order, which differs from the field order, must match PlayerState(Parcel) exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.position);
		dest.writeInt(this.duration);
		dest.writeString(this.path);
		dest.writeString(this.title);
		dest.writeInt(this.playIndex);
		dest.writeInt(this.tabIndex);
		// A null playState is written as an empty string and read back through
		// PlaybackCommand.fromValue.
		dest.writeString(this.playState==null?"":this.playState.getValue());
		dest.writeInt(this.networkDelay);
	}

	protected PlayerState(Parcel in) {
		this.position = in.readInt();
		this.duration = in.readInt();
		this.path = in.readString();
		this.title = in.readString();
		this.playIndex = in.readInt();
		this.tabIndex = in.readInt();
		this.playState = PlaybackCommand.fromValue(in.readString());
		this.networkDelay = in.readInt();
	}

	public static final Parcelable.Creator<PlayerState> CREATOR = new Parcelable.Creator<PlayerState>() {
		@Override
		public PlayerState createFromParcel(Parcel source) {
			return new PlayerState(source);
		}

		@Override
		public PlayerState[] newArray(int size) {
			return new PlayerState[size];
		}
	};
}
