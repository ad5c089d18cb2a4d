/*
 * Process-wide holder for the current target: a PCItem paired with the SocketConnection that
 * reaches it, plus per-player ContentState and some shared UI state. setTarget installs the pair.
 * Listener registration and sendRequest forward to the connection and do nothing while none is
 * set. close, disconnect and reset drop the pair and restore defaults.
 */
package com.fenmevik.remote.connection;

import androidx.annotation.NonNull;

import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ImageContentState;
import com.fenmevik.remote.data.ListingState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.net.http.RelaySocket;

public class ConnectionManager {
    private static ConnectionManager instance = null;
    public static ConnectionManager getInstance() {
        if(instance == null) {
            synchronized (ConnectionManager.class) {
                if(instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    private SocketConnection connection;
    private PCItem pcItem;
    private @NonNull
    ListingState appData = new ListingState();
    private @NonNull
    ImageContentState audioData = new ImageContentState();

    /**
     * GOM_AUDIO gets audioData; every other player type, and null, shares appData.
     */
    public ContentState getData(PlayerType type) {
        if(type == PlayerType.GOM_AUDIO) {
            return audioData;
        }
        else {
            return appData;
        }
    }

    public PCItem getPcItem() {
        return pcItem;
    }

    public void setTarget(PCItem pcItem, SocketConnection connection) {
        this.pcItem = pcItem;
        this.connection = connection;
    }

    /**
     * close also drops every listener on the connection through closeAndClear; disconnect below
     * keeps them registered, and both then reset.
     */
    public void close() {
        if(connection != null) {
            connection.closeAndClear();
        }
        reset();
    }

    public void disconnect() {
        if(connection != null) {
            connection.close();
        }
        reset();
    }

    /**
     * True only while setTarget has supplied both a connection and a PC item.
     */
    public boolean isConnected() {
        return connection != null && pcItem != null;
    }

    // relay keep-alive: sends the relay ping while a relay connection lives
    public boolean isRunning() {
        // Returns false for a plain socket connection; for a relay, the result of sendPing.
        return connection instanceof RelaySocket && ((RelaySocket) connection).sendPing();
    }

    public boolean isHttpConnection() {
        if(connection != null) {
            return connection instanceof RelaySocket;
        }
        else {
            return false;
        }
    }

    public void setPlayListListener(PlayListListener listener) {
        playListListener = listener;
    }

    /**
     * ContentState objects are reset in place rather than replaced, so references held elsewhere
     * keep pointing at the live state.
     */
    public void reset() {
        connection = null;
        pcItem = null;
        appData.reset();
        audioData.reset();
        playListListener = null;
        isMouseMode = true;
        keyboardText = null;
    }

    /**
     * Listener and download-listener calls are ignored while no connection is set, so they must
     * follow setTarget.
     */
    public void addListener(AbstractConnection.ConnectionListener listener) {
        if(connection == null) return;
        connection.addListener(listener);
    }

    public void removeListener(AbstractConnection.ConnectionListener listener) {
        if(connection == null) return;
        connection.removeListener(listener);
    }

    public void removeDownloadListener(SocketConnection.DownloadListener listener) {
        if(connection == null) return;
        connection.removeDownloadListener(listener);
    }

    public void addDownloadListener(SocketConnection.DownloadListener listener) {
        if(connection == null) return;
        connection.addDownloadListener(listener);
    }

    /**
     * Only Command requests can be queued, since the connection's request type is Command;
     * anything else, or no connection, returns false. true means queued, not sent.
     */
    public boolean sendRequest(Request request) {
        if(connection == null) return false;

        if(request instanceof Command) {
            connection.enqueueRequest((Command) request);
            return true;
        }
        return false;
    }

    public boolean isTransferring() {
        if(connection == null) return false;
        return connection.isTransferring();
    }

    /**
     * reset nulls this listener and keyboardText and sets isMouseMode back to true.
     */
    public PlayListListener playListListener;

    public CharSequence keyboardText;

    public boolean isMouseMode = true;
}
