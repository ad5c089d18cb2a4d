/*
 * Abstract base for a client link that connects on a worker thread, then writes on a dedicated
 * HandlerThread and reads on a separate thread, reporting progress to listeners through an event
 * Handler. Subclasses supply the socket and the connect, read, write, text and close steps, push
 * parsed responses into postResponse and report lost links through onDisconnected. Event messages
 * use code 0 for a response, 1 for connected, 2 for connect failed and 3 for disconnected. Code 1
 * is what starts the send and receive threads, so the sequence is startConnect, a successful
 * connect, thread start-up, then onStart for each listener.
 */
package com.fenmevik.remote.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenmevik.remote.common.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public abstract class Connection<S extends Closeable, RQ extends Request, RP extends Response> {
	protected S socket;
	protected Handler sendHandler;
	protected Handler eventHandler;
	private HandlerThread sendThread;
	protected String tag = "";

	private Thread connectThread;
	private Thread receiveThread;

	private Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();

	protected Connection(String tag) {
		this.tag = tag;
		// createSocket runs inside this constructor, before any subclass field initialisers or
		// constructor body, so overrides must not rely on subclass fields.
		socket = createSocket();
		// The event Handler binds to the looper of the thread constructing the connection, which
		// therefore must have one; every event callback lands on that thread.
		eventHandler = createEventHandler();

		// The send thread is only created here and is started in startThreads; a thread can start
		// once, so startThreads may run at most once per instance.
		sendThread = new HandlerThread("sendThread");
	}
	
	protected abstract S createSocket();

	protected EventHandler createEventHandler() {
		return new EventHandler(this);
	}

	private void startReceiveThread() {
		Logger.log(tag, "startReceiveThread");
		receiveThread = new ReceiveThread();
		receiveThread.start();
	}

	private void startSendThread() {
		Logger.log(tag, "startSendThread");
		sendThread.start();
		// getLooper waits for the just-started thread's looper; until this assignment sendHandler
		// is null and sendRequest and sendString silently drop their messages.
		sendHandler = new SendHandler<RQ>(sendThread.getLooper(), this);
	}

	private void startThreads() {
		startSendThread();
		startReceiveThread();

		for (ConnectionListener listener : listeners) {
			listener.onStart();
		}
	}

	protected abstract void startReading(S socket);

	protected abstract void connectSocket(S socket) throws IOException;

	/**
	 * Null results are dropped; others reach notifyResponse on the event thread as code 0.
	 */
	protected void postResponse(RP result) {
		if (result != null) {
			Message msg = eventHandler.obtainMessage(0, result);
			eventHandler.sendMessage(msg);
		}
	}

	/**
	 * 연결 이벤트 전달
	 */
	protected void onConnected() {
		Logger.log(tag, "onConnected");
		eventHandler.sendEmptyMessage(1);
	}

	/**
	 * 연결 실패 처리
	 */
	protected void onConnectFailed(ConnectError error) {
		Logger.log(tag, "onConnectFailed : " + error);

		Message msg = eventHandler.obtainMessage(2, error);
		eventHandler.sendMessage(msg);
		
		close();
	}

	/**
	 * 연결 끊김을 전달
	 * 
	 * @param closerequested
	 *            종료 요청에 의한 경우
	 */
	protected void onDisconnected(boolean closerequested) {
		Logger.log(tag, "onDisconnected : " + closerequested);

		// A requested close was already shut down by its caller, so only an unexpected loss closes
		// here; arg1 carries the flag as 1 or 0.
		if (!closerequested) {
			close(); // 소켓 연결해제
		}
		Message msg = eventHandler.obtainMessage(3, closerequested ? 1 : 0, 0);
		eventHandler.sendMessage(msg);
	}

	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	public void notifyError(ConnectError error) {
		for (ConnectionListener listener : listeners) {
			listener.onError(error);
		}
	}

	@SuppressWarnings("unused")
	private class ReceiveThread extends Thread {
		@Override
		public void run() {
			startReading(socket);
		}
	}

	/**
	 * 연결 쓰레드 생성
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private class ConnectThread extends Thread {
		@Override
		public void run() {
			try {
				connectSocket(socket);
				onConnected(); // 연결성공
			} catch (IOException e) {
				e.printStackTrace();
				onConnectFailed(ConnectError.SOCKET_FAILED); // 연결실패
			}
		}
	}

	public void startConnect() {
		connectThread = new ConnectThread();
		connectThread.start();
	}

	protected abstract void closeSocket(S socket);

	public void close() {
		if (connectThread != null) {
			// Interrupting does not unblock plain socket I/O; closeSocket below is what ends a
			// blocked read or connect.
			connectThread.interrupt();
		}
		if (receiveThread != null) {
			receiveThread.interrupt();
		}
		if (sendThread != null) {
			// quit throws away requests still queued and not yet written.
			sendThread.quit();
		}

		closeSocket(socket);
	}

	/**
	 * 요청을 처리한다.
	 */
	public void sendRequest(RQ request) {
		if (sendHandler != null) {
			Message msg = new Message();
			msg.what = 1; // 요청
			msg.obj = request;
			sendHandler.sendMessage(msg);
		}
	}

	protected abstract void writePacket(RQ request);

	public static enum ConnectError {
		SOCKET_FAILED,
		ALREADY_CONNECTED,
		SERVER_REJECTED,
		FAILED
	}

	public static interface ConnectionListener<RP extends Response> {
		public void onResponse(RP response);

		public void onDisconnected(boolean closerequested);

		public void onError(ConnectError error);

		public void onStart();
	}

	public void notifyDisconnected(boolean closerequested) {
		for (ConnectionListener listener : listeners) {
			listener.onDisconnected(closerequested);
		}
	}
	
	protected void notifyResponse(RP response) {
		for (ConnectionListener listener : listeners) {
			listener.onResponse(response);
		}
	}

	public void sendString(String string) {
		if (sendHandler != null) {
			Message msg = new Message();
			msg.what = 2; // send string
			msg.obj = string;
			sendHandler.sendMessage(msg);
		}
	}
	
	protected abstract void sendText(String text);
	
	public static class EventHandler<RP extends Response> extends Handler {
		/**
		 * The weak reference lets the connection be collected while messages are still queued;
		 * messages arriving after that are ignored.
		 */
		protected WeakReference<Connection> connection;

		protected EventHandler(Connection conn) {
			this.connection = new WeakReference<Connection>(conn);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Connection conn = connection.get();
			if (conn != null) {
				if (msg.what == 0) { // 이벤트
					conn.notifyResponse((RP) msg.obj);

				} else if (msg.what == 1) { // 연결 성공
					conn.startThreads();

				} else if (msg.what == 2) { // 연결 실패
					ConnectError error = null;
					if (msg.obj != null) {
						error = (ConnectError) msg.obj;
					}
					conn.notifyError(error);

				} else if (msg.what == 3) { // 연결 해제
					conn.notifyDisconnected(msg.arg1 == 1);
				}
			}
		}
	}

	static class SendHandler<RQ extends Request> extends Handler {
		protected WeakReference<Connection> connection;

		protected SendHandler(Looper looper, Connection conn) {
			super(looper);
			this.connection = new WeakReference<Connection>(conn);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Connection conn = connection.get();
			if (conn != null) {
				// Runs on the send thread, so writes happen one at a time in posting order.
				if (msg.what == 1) { // 요청
					conn.writePacket((RQ) msg.obj);
				} else if (msg.what == 2) {
					conn.sendText((String)msg.obj);
				}
			}
		}
	}
}
