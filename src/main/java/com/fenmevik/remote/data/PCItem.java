/*
 * Describes a remote PC to connect to: names, address and port, device and restore identifiers,
 * three flags and a protocol version. It moves between components as a Parcelable and also
 * implements the connection Response type; @Keep keeps the class from being stripped or renamed by
 * shrinking.
 */
package com.fenmevik.remote.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.fenmevik.remote.connection.Response;

@Keep
public class PCItem implements Parcelable, Response {
	public String name;
	public String alias;
	public String ipAddress;
	/**
	 * This value applies when the no-argument constructor builds the item; the six-argument
	 * constructor takes port explicitly.
	 */
	public int port = 16000;
	public String deviceId;
	public String restoreCode;
	public boolean isRelayServer = false;

	public boolean isGomPlayerInstalled = false;
	public boolean isGomAudioInstalled = false;

	public String protocolVersion;

	public PCItem() {}

	public PCItem(String name, String alias, String ipAddress, int port, String deviceId, String restoreCode) {
		this.name = name;
		this.alias = alias;
		this.ipAddress = ipAddress;
		this.port = port;
		this.deviceId = deviceId;
		this.restoreCode = restoreCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match PCItem(Parcel) exactly, so a new field has to go in the same
	 * place in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.alias);
		dest.writeString(this.ipAddress);
		dest.writeInt(this.port);
		dest.writeString(this.deviceId);
		dest.writeString(this.restoreCode);
		// Booleans are written as 1 or 0 and read back by comparing with 1.
		dest.writeInt(this.isRelayServer?1:0);
		dest.writeInt(this.isGomPlayerInstalled?1:0);
		dest.writeInt(this.isGomAudioInstalled?1:0);
		dest.writeString(this.protocolVersion);
	}

	protected PCItem(Parcel in) {
		this.name = in.readString();
		this.alias = in.readString();
		this.ipAddress = in.readString();
		this.port = in.readInt();
		this.deviceId = in.readString();
		this.restoreCode = in.readString();
		this.isRelayServer = in.readInt() == 1;
		this.isGomPlayerInstalled = in.readInt() == 1;
		this.isGomAudioInstalled = in.readInt() == 1;
		this.protocolVersion = in.readString();
	}

	public static final Parcelable.Creator<PCItem> CREATOR = new Parcelable.Creator<PCItem>() {
		@Override
		public PCItem createFromParcel(Parcel source) {
			return new PCItem(source);
		}

		@Override
		public PCItem[] newArray(int size) {
			return new PCItem[size];
		}
	};
}
