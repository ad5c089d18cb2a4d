/*
 * Base for a client connection that opens its socket on a connect thread and then runs a send
 * thread and a receive thread, with a Looper-bound event handler in between. A successful open is
 * posted to the event handler, which starts the send thread (a HandlerThread) and a thread running
 * readLoop, then tells listeners. Queued requests and text reach sendRequest or sendText on the
 * send thread. Responses, failures and disconnects from worker threads are posted to the event
 * handler, so listener callbacks run on its thread.
 */
package com.fenmevik.remote.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenmevik.remote.common.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public abstract class AbstractConnection<S extends Closeable, RQ extends Request, RP extends Response> {
    /**
     * Callbacks posted by the base class run on eventHandler's thread; onConnected comes only
     * after the send and receive threads have started.
     */
    public interface ConnectionListener<RP extends Response> {
        void onConnected();

        void onResponse(RP response);

        void onConnectFailed(ConnectError error);

        void onDisconnected(boolean fromClient);
    }

    public enum ConnectError {
        SOCKET_FAILED,
        ALREADY_CONNECTED,
        SERVER_REJECTED,
        FAILED
    }

    protected S socket;

    private Thread connectThread;
    private Vector<ConnectionListener> listeners = new Vector<>();
    /**
     * Stays null until startSendThread runs, so requests queued before the connection is up are
     * dropped.
     */
    protected Handler sendHandler;

    protected String tag = "";

    protected Handler eventHandler;

    private Thread receiveThread;

    /**
     * Created in the constructor but started only in startSendThread; a Thread can be started only
     * once, so one instance supports one successful connect.
     */
    private HandlerThread sendThread;

    /**
     * createSocket and createEventHandler run before a subclass constructor body, so overrides
     * must not rely on subclass fields; the handler binds to the constructing thread's Looper,
     * which that thread must have.
     */
    protected AbstractConnection(String name) {
        tag = name;
        socket = createSocket();
        eventHandler = createEventHandler();
        sendThread = new HandlerThread("sendThread");
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        connectThread = new ConnectThread();
        connectThread.start();
    }

    protected EventHandler createEventHandler() {
        return new EventHandler(this);
    }

    protected void notifyConnected() {
        Logger.log(tag, "onConnected");
        eventHandler.sendEmptyMessage(MSG_CONNECTED);
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Closing the socket is what ends a blocking connect or read, since interrupt alone does not;
     * quitting the send thread drops requests still queued.
     */
    public void disconnect() {
        if(connectThread != null) connectThread.interrupt();
        if(receiveThread != null) receiveThread.interrupt();
        if(sendThread != null) sendThread.quit();

        closeSocket(socket);
    }

    public void clearListeners() {
        listeners.clear();
    }

    protected void notifyResponse(RP response) {
        for (ConnectionListener listener : listeners) {
            listener.onResponse(response);
        }
    }

    public void notifyConnectFailed(ConnectError error) {
        for (ConnectionListener listener : listeners) {
            listener.onConnectFailed(error);
        }
    }

    public void notifyDisconnected(boolean fromClient) {
        for (ConnectionListener listener : listeners) {
            listener.onDisconnected(fromClient);
        }
    }

    /**
     * Hands the request to the send thread; a no-op before the connection is up.
     */
    public void enqueueRequest(RQ request) {
        if(sendHandler == null) return;

        Message msg = new Message();
        msg.what = REQUEST;
        msg.obj = request;
        sendHandler.sendMessage(msg);
    }

    public void enqueueText(String text) {
        if(sendHandler == null) return;

        Message msg = new Message();
        msg.what = TEXT;
        msg.obj = text;
        sendHandler.sendMessage(msg);
    }

    /**
     * Posts the failure for listeners, then tears down the threads and socket on the calling
     * thread.
     */
    protected void handleConnectFailed(ConnectError error) {
        Logger.log(tag, "onConnectFailed : " + error);

        Message msg = eventHandler.obtainMessage(MSG_CONNECT_FAILED, error);
        eventHandler.sendMessage(msg);

        disconnect();
    }

    /**
     * Only fromClient false tears down here; with true, teardown is left to the caller. The flag
     * travels in arg1 as 1 or 0 and EventHandler turns it back into a boolean.
     */
    protected void handleDisconnected(boolean fromClient) {
        Logger.log(tag, "onDisconnected : " + fromClient);

        if(!fromClient) {
            disconnect();
        }

        Message msg = eventHandler.obtainMessage(MSG_DISCONNECTED, fromClient ? 1 : 0, 0);
        eventHandler.sendMessage(msg);
    }

    protected void handleResponse(RP response) {
        if (response == null) return;
        Message msg = eventHandler.obtainMessage(MSG_RESPONSE, response);
        eventHandler.sendMessage(msg);
    }

    protected abstract S createSocket();

    /**
     * Runs on the connect thread; throwing IOException ends in onConnectFailed with SOCKET_FAILED.
     */
    protected abstract void connectSocket(S socket) throws IOException;

    protected abstract void readLoop(S socket);

    protected abstract void closeSocket(S socket);

    /**
     * sendRequest and sendText run on the send thread, one message at a time in queue order.
     */
    protected abstract void sendRequest(RQ request);

    protected abstract void sendText(String text);

    private class ConnectThread extends Thread {
        @Override
        public void run() {
            try {
                connectSocket(socket);
                notifyConnected();
            } catch (IOException e) {
                e.printStackTrace();
                handleConnectFailed(ConnectError.SOCKET_FAILED);
            }
        }
    }

    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            readLoop(socket);
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep the connection alive; once it is
     * collected, messages are ignored.
     */
    public static class EventHandler<RP extends Response> extends Handler {
        protected WeakReference<AbstractConnection<?, ?, ?>> connectionRef;

        protected EventHandler(AbstractConnection connection) {
            connectionRef = new WeakReference<AbstractConnection<?, ?, ?>>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            AbstractConnection con = connectionRef.get();
            if (con == null) return;
            switch (msg.what) {
                case MSG_RESPONSE:
                    con.notifyResponse((RP) msg.obj);
                    break;
                case MSG_CONNECTED:
                    con.startConnection();
                    break;
                case MSG_CONNECT_FAILED:
                    ConnectError error = msg.obj != null ? (ConnectError) msg.obj : null;
                    con.notifyConnectFailed(error);
                    break;
                case MSG_DISCONNECTED:
                    con.notifyDisconnected(msg.arg1 == 1);
                    break;
            }
        }
    }

    /**
     * The send thread starts first so sendHandler exists when the first response arrives and a
     * reply, such as a pong, is queued; listeners are told only after both threads run.
     */
    private void startConnection() {
        startSendThread();
        startReceiveThread();

        for (ConnectionListener listener : listeners) {
            listener.onConnected();
        }
    }

    private void startReceiveThread() {
        Logger.log(tag, "startReceiveThread");
        receiveThread = new ReceiveThread();
        receiveThread.start();
    }

    /**
     * getLooper blocks until the new thread has prepared its Looper, so the handler is bound to
     * it.
     */
    private void startSendThread() {
        Logger.log(tag, "startSendThread");
        sendThread.start();
        sendHandler = new SendHandler<>(sendThread.getLooper(), this);
    }

    static class SendHandler<RQ extends Request> extends Handler {
        protected WeakReference<AbstractConnection> connectionRef;

        protected SendHandler(Looper looper, AbstractConnection connection) {
            super(looper);
            connectionRef = new WeakReference<AbstractConnection>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            AbstractConnection connection = connectionRef.get();
            if (connection == null) return;

            switch (msg.what) {
                case REQUEST:
                    connection.sendRequest((RQ) msg.obj);
                    break;
                case TEXT:
                    connection.sendText((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Event-handler codes; SocketConnection's download codes start at 10 so both sets share one
     * handler without colliding.
     */
    static final int MSG_RESPONSE = 0;
    static final int MSG_CONNECTED = 1;
    static final int MSG_CONNECT_FAILED = 2;
    static final int MSG_DISCONNECTED = 3;

    static final int REQUEST = 1;
    static final int TEXT = 2;
}
