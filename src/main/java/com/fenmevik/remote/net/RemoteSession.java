/*
 * Process-wide holder of the current remote session: the active SocketConnection, the chosen PC
 * and one media state per target kind. connect only records the pair and opens nothing; listener
 * registration, commands and disconnects are forwarded to the stored connection and do nothing
 * while none is stored. Both disconnect paths end in reset, which drops the connection and PC and
 * clears cached state, so isConnected turns false.
 */
package com.fenmevik.remote.net;

import com.fenmevik.remote.data.AlbumInfo;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.MediaInfo;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.VideoInfo;
import com.fenmevik.remote.net.Connection.ConnectionListener;
import com.fenmevik.remote.net.command.Command;
import com.fenmevik.remote.net.command.SocketConnection;
import com.fenmevik.remote.net.command.SocketConnection.SocketListener;
import com.fenmevik.remote.net.http.RelaySocket;

public class RemoteSession {
	private static RemoteSession instance = null;
	public boolean ready = true;
	public long lastUpdate = 0;
	
	private SocketConnection connection;
	private PCItem pcItem;
	private VideoInfo playerState = new VideoInfo();
	private AlbumInfo listState = new AlbumInfo();
	public ItemListener listener;
	public CharSequence statusText;

	public static RemoteSession getInstance() {
		if (instance == null) {
			synchronized (RemoteSession.class) {
				if (instance == null) {
					instance = new RemoteSession();
				}
			}
		}

		return instance;
	}

	/**
	 * GOM_AUDIO maps to the album state; every other value, including null, maps to the player
	 * state.
	 */
	public MediaInfo getMediaInfo(GomApp targetApp) {
		MediaInfo state = playerState;
		if (targetApp == GomApp.GOM_AUDIO) {
			state = listState;
		}
		return state;
	}

	public void connect(PCItem item, SocketConnection connection) {
		this.pcItem = item;
		this.connection = connection;
	}

	public void addConnectionListener(ConnectionListener connectionListener) {
		if (this.connection != null) {
			this.connection.addListener(connectionListener);
		}
	}

	public void addBinaryListener(SocketListener listener) {
		if (this.connection != null) {
			this.connection.addBinaryListener(listener);
		}
	}
	
	public void setListener(ItemListener listener) {
		this.listener = listener;
	}

	/**
	 * true only means the command was handed to the connection's send queue, which still drops it
	 * while the send thread has not started.
	 */
	public boolean sendCommand(Request request) {
		boolean result = false;
		if (this.connection == null || !(request instanceof Command)) {
			return result;
		}
		this.connection.sendRequest((Command) request);
		result = true;
		return result;
	}

	public PCItem getPcItem() {
		return pcItem;
	}

	public boolean isConnected() {
		return this.connection != null && this.pcItem != null;
	}

	public boolean isRunning() {
		if (this.connection == null) {
			return false;
		} else {
			// SocketConnection's own sendPing returns false, so this is true only if a subclass
			// override reports so.
			return this.connection.sendPing();
		}
	}

	/**
	 * Listeners are told of a requested disconnect and the connection closes, but it keeps its
	 * listener lists.
	 */
	public void disconnectWithNotify() {
		if (this.connection != null) {
			this.connection.disconnect();
		}
		reset();
	}

	/**
	 * Also notifies listeners, then empties the connection's listener, downloader and buffer
	 * state.
	 */
	public void disconnectQuietly() {
		if (this.connection != null) {
			this.connection.disconnectAll();
		}
		reset();
	}

	public void removeConnectionListener(ConnectionListener listener) {
		if (this.connection != null) {
			this.connection.removeListener(listener);
		}
	}

	public void removeBinaryListener(SocketListener listener) {
		if (this.connection != null) {
			this.connection.removeBinaryListener(listener);
		}
	}
	
	public void reset() {
		this.connection = null;
		this.pcItem = null;
		this.playerState.reset();
		this.listState.reset();

		this.listener = null;
		this.lastUpdate = 0;
		this.statusText = null;
		ready = true;
	}

	public boolean isHttpConnection() {
		return connection != null ? connection instanceof RelaySocket : false;
	}
}
