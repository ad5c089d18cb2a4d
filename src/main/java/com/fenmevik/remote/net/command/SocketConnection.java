/*
 * TCP implementation of Connection that exchanges frames made of 4 length bytes, a flag byte and a
 * body, where flag 1 carries a JSON command. The receive thread appends socket data to one growing
 * buffer and repeatedly either parses a whole frame or, after a command announcing a binary chunk,
 * feeds the raw bytes to the matching BinaryDownloader or skips them. Parsed commands update the
 * shared RemoteSession media state and may answer pings before reaching listeners through the
 * event Handler. That Handler also relays downloader events, coded 10 to 13, to SocketListener
 * objects. feedBinary and clearListeners share the instance lock, so a clear cannot interleave
 * with a binary write.
 */
package com.fenmevik.remote.net.command;

import android.os.Message;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.NetworkUtils;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.BinaryChunk;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.MediaInfo;
import com.fenmevik.remote.data.SnapshotType;
import com.fenmevik.remote.net.Connection;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.download.BinaryDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class SocketConnection extends Connection<Socket, Command, CommandMessage> {
	protected InputStream inputStream;
	protected OutputStream outputStream;

	private String host;
	private int port;

	/**
	 * Bytes received but not yet consumed, or null when there are none; read by the receive thread
	 * and reset by clearListeners.
	 */
	protected byte[] buffer = null;
	private HashMap<String, BinaryDownloader> downloaders;
	private BinaryDownloader currentDownloader;
	/**
	 * True while the front of buffer holds raw chunk data rather than a frame header.
	 */
	private boolean binaryActive = false;
	// 다운로더가 없는 조각에서 아직 건너뛸 바이트 수
	private int skipSize = 0;
	private Vector<SocketListener> binaryListeners = new Vector<SocketListener>();

	public SocketConnection(String host, int port) {
		super("GomRemoteSocket");

		this.host = host;
		this.port = port;
	}

	@Override
	protected Socket createSocket() {
		return newSocket();
	}
	
	/**
	 * Called from the base constructor before host and port are assigned, so it must not read
	 * them.
	 */
	protected Socket newSocket() {
		return new Socket();
	}

	@Override
	protected void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void connectSocket(Socket socket) throws IOException {
		connectTo(socket);
	}

	protected void connectTo(Socket socket) throws IOException {
		Logger.log(tag, "connect to : " + this.host + "/" + this.port);
		// Reads time out after 1 s and the connect after 5 s; readLoop treats a read timeout as a
		// retry.
		socket.setSoTimeout(1000);
		socket.connect(new InetSocketAddress(host, port), 5000);

		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
	}

	@Override
	protected void sendText(String text) {
		// Text goes out raw, without the length and flag header; a write failure counts as an
		// unexpected disconnect.
		if (this.outputStream != null && !StringUtils.isBlank(text)) {
			try {
				outputStream.write(text.getBytes());
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				onDisconnected(false);
			}
		}
	}

	@Override
	protected void postResponse(CommandMessage result) {
		processCommand(result);
	}

	/**
	 * Runs on the receive thread and changes RemoteSession state before the message is queued, so
	 * listeners already see the new state.
	 */
	protected void processCommand(CommandMessage commandIn) {
		if (commandIn != null) {
			String cmd = commandIn.getCommand();
			if (!StringUtils.isBlank(cmd)) {
				// 현재 실행중인 그곰 종류를 수신받는다
				if ("run".equals(cmd)) {
					MediaInfo state = RemoteSession.getInstance().getMediaInfo(commandIn.getTargetApp());
					Object lock = commandIn.getParam("state");
					if (lock != null) {
						state.setLocked("on".equals((String) lock));
					}
					state.title = commandIn.getString("requiredver");
					state.path = commandIn.getString("launchedver");
				} else if ("ping".equals(cmd)) {
					Object pingid = commandIn.getParam("pingid");
					if (pingid != null) {
						// The reply echoes pingid inside "param" and goes through the send queue;
						// a ping without pingid gets no reply.
						Command command = new Command("pong", GomApp.GOM_REMOTE);
						command.setExtra("pingid", pingid);
						sendRequest(command);
					}
				} else if ("abrepeat".equals(cmd)) {
					MediaInfo state = RemoteSession.getInstance().getMediaInfo(commandIn.getTargetApp());
					
					// Any value other than "on" clears shuffled; "a" and "b" fall back to 0 when
					// parsing index and page.
					Object arepeat = commandIn.getParam("abrepeat");
					if (arepeat != null) {
						if ("on".equals(arepeat)) {
							state.shuffled = true;
						} else {
							state.shuffled = false;
						}
					}
					
					Object a = commandIn.getParam("a");
					if (a != null) {
						state.index = StringUtils.parseInt((String)a, 0);
					}
					
					Object b = commandIn.getParam("b");
					if (b != null) {
						state.page = StringUtils.parseInt((String)b, 0);
					}
				}
			}
		}
		super.postResponse(commandIn);
	}

	@Override
	protected void notifyResponse(CommandMessage response) {
		handleResponse(response);
	}

	protected void handleResponse(CommandMessage response) {
		// Listeners receive a "disconnect" command before the link closes and they are removed;
		// response cannot be null here because null results are never queued.
		super.notifyResponse(response);

		String cmd = response.getCommand();
		if (!StringUtils.isBlank(cmd) && "disconnect".equals(cmd)) {
			close();
			clearListeners();
		}
	}

	@Override
	public void close() {
		Logger.log(tag, "close");
		super.close();
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void clearListeners() {
		Logger.log(tag, "clear");
		super.clearListeners();
		binaryListeners.clear();
		if (downloaders != null) {
			downloaders.clear();
		}
		currentDownloader = null;
		buffer = null;
	}

	public void disconnectAll() {
		notifyDisconnected(true);

		close();
		clearListeners();
	}

	public void disconnect() {
		notifyDisconnected(true);

		close();
	}

	@Override
	protected void startReading(Socket socket) {
		readLoop(socket);
	}

	/**
	 * Each pass reads up to 1024 bytes, appends them to buffer and drains as many whole frames or
	 * chunk bytes as it holds; the method returns after a read error or end of stream, both
	 * reported as an unexpected disconnect.
	 */
	protected void readLoop(Socket socket) {
		int bufSize = 1024;
		byte[] readBuf = new byte[bufSize];
		int read = -1;
		while (true) {
			try {
				read = this.inputStream.read(readBuf);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log(tag, "[read] error : finish receive thread");

				onDisconnected(false);
				return;
			}

			Logger.log(tag, "[read] " + read);
			// 읽은 데이터가 없으면 다시 읽는다
			if (read == 0) {
				continue;
			}
			if (read < 0) {
				Logger.log(tag, "[read] -1 : finish receive thread");

				onDisconnected(false);
				return;
			}

			if (buffer != null) {
				byte[] newBuf = new byte[buffer.length + read];
				System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
				System.arraycopy(readBuf, 0, newBuf, buffer.length, read);
				buffer = newBuf;
			} else {
				buffer = new byte[read];
				System.arraycopy(readBuf, 0, buffer, 0, buffer.length);
			}

			// 만약 있으면 모든 메시지를 파싱할 때까지 파싱한다.
			while (true) {
				boolean result = false;
				// Leftover bytes from feedBinary become the buffer; once it returns null, the next
				// pass finds no buffer, parseBuffer returns false and the loop stops.
				if (binaryActive && buffer != null) {
					buffer = feedBinary(buffer);
					result = true;
				} else {
					// 데이터를 파싱한다.
					result = parseBuffer();
				}

				if (!result) {
					break;
				}
			}
			
			Logger.log(tag, "- continue read");
			Arrays.fill(readBuf, (byte)0);
		}
	}

	public boolean sendPing() {
		return false;
	}

	/**
	 * Consumes at most one frame per call and returns true when it did; false means less than a
	 * whole frame is buffered.
	 */
	protected boolean parseBuffer() {
		boolean result = false;
		if (buffer != null && buffer.length != 0) {
			Logger.log(tag, "[buffer] " + new String(buffer));

			if (buffer == null || buffer.length < 5) {
				return result;
			}

			// 메시지 완성본이므로 전송되는 메시지를 조립한다.
			int dataSize = NetworkUtils.bytesToInt(buffer);
			if (dataSize < 0)
				// message is not ready
				return result;
			byte flag = buffer[4];
			// Example: a header length of 14 needs 19 buffered bytes; with 25 buffered, the frame
			// is handled and 6 bytes remain.
			int totalSize = dataSize + 5;
			if (buffer.length < totalSize) {
				return result;
			}

			// Frames with any other flag are removed without being handled.
			if (flag == 0x01) {
				// 문자열 데이터
				String data = new String(buffer, 5, dataSize);
				Logger.log(tag, "- data : " + data);

				CommandMessage cm = parseCommand(data);
				processCommand(cm);
				
				// Any downloader for this command is created before the chunk announcement is
				// looked up, so a command that starts a download and announces its first chunk
				// finds the new downloader.
				dispatchCommand(cm);
				
				// feed binary
				BinaryChunk chunk = BinaryChunk.fromMessage(cm);
				if (chunk != null) {
					binaryActive = true;
					onCommandResult(chunk);
				}
			}

			// 다른 종류의 메시지도 완성되었으면 버퍼에서 뺀다
			if (buffer != null && buffer.length > totalSize) {
				byte[] newbuf = new byte[buffer.length - totalSize];
				System.arraycopy(buffer, totalSize, newbuf, 0, newbuf.length);
				buffer = newbuf;
			} else {
				buffer = null;
			}
			result = true;
		}
		
		return result;

	}

	private void onCommandResult(BinaryChunk chunk) {
		currentDownloader = null;
		// Chunk positions are inclusive: startPos 0 and endPos 1023 give 1024 bytes, which are
		// skipped only if no downloader is found.
		skipSize = chunk.endPos - chunk.startPos + 1;
		if (downloaders != null) {
			BinaryDownloader download = downloaders.get(chunk.binId);
			if (download != null) {
				download.setPiece(chunk);
				currentDownloader = download;
				
				Message msg = eventHandler.obtainMessage(11, currentDownloader);
				eventHandler.sendMessage(msg);
			}
		}
	}

	private void dispatchCommand(CommandMessage cm) {
		String cmd = cm.getString("cmd");
		if ("capture".equals(cmd)) {
			onBinaryStart(SnapshotType.SNAPSHOT, cm);
		} else if ("albumart".equals(cmd)) {
			onBinaryStart(SnapshotType.ALBUMNART, cm);
		} else if ("playlist".equals(cmd)) {
			onBinaryStart(SnapshotType.PLAYLIST, cm);
		}
	}

	/**
	 * A repeated start for the same binid reuses the existing downloader and posts nothing, so
	 * onBinaryAdded fires once per id until it completes or listeners are cleared.
	 */
	private void onBinaryStart(SnapshotType type, CommandMessage cm) {
		GomApp targetApp = GomApp.fromKey(cm.getString("targetapp"));
		String binid = (String) cm.getParam("binid");

		if (downloaders == null) {
			downloaders = new HashMap<String, BinaryDownloader>();
		}

		BinaryDownloader download = downloaders.get(binid);
		if (download == null) {
			// 이전에 만들어진 BinaryDownloader가 없는 경우만 새로 생성
			download = new BinaryDownloader(binid, type, targetApp);
			downloaders.put(binid, download);
			
			Message msg = eventHandler.obtainMessage(10, download);
			eventHandler.sendMessage(msg);
		}
	}

	private CommandMessage parseCommand(String data) {
		CommandMessage commandIn = new CommandMessage(data);
		return commandIn;
	}

	public void addBinaryListener(SocketListener commandListener) {
		this.binaryListeners.add(commandListener);
	}

	public void removeBinaryListener(SocketListener commandListener) {
		this.binaryListeners.remove(commandListener);
	}

	private void notifyBinaryAdded(BinaryDownloader download) {
		for (SocketListener listener : binaryListeners) {
			listener.onBinaryAdded(download);
		}
	}

	private void notifyBinaryState(boolean finished, BinaryDownloader download) {
		for (SocketListener listener : binaryListeners) {
			listener.onBinaryState(finished, download);
		}
	}

	private void notifyBinaryStarted(BinaryDownloader download) {
		for (SocketListener listener : binaryListeners) {
			listener.onBinaryStarted(download);
		}
	}

	/**
	 * Returns the bytes left over for frame parsing, or null when none remain; the caller stores
	 * the result as the new buffer.
	 */
	private synchronized byte[] feedBinary(byte[] buf) {
		byte[] remainBytes = null;
		if (currentDownloader != null) {
			byte[] remain = currentDownloader.writeData(buf);
			if (remain != null) {
				Logger.log(tag, "remain : " + new String(remain));
				remainBytes = remain;
			}

			if (currentDownloader == null) 
				return null;
			
			// 조각 수신이 끝나면 바이너리 수신 상태를 해제한다
			if (currentDownloader.isPieceCompleted()) {
				// A finished piece ends binary mode so the following bytes are parsed as a frame;
				// code 12 reports progress.
				binaryActive = false;
				
				Message msg = eventHandler.obtainMessage(12, currentDownloader);
				eventHandler.sendMessage(msg);
			}
			if (currentDownloader == null) 
				return null;

			// Dropping the finished download lets a later start with the same id create a fresh
			// downloader; code 13 reports completion.
			if (currentDownloader.isCompleted()) {
				binaryActive = false;
				Logger.log("BinaryDownloader", "[download complete]");
				// 이전의 다운로드 데이터 삭제
				downloaders.remove(currentDownloader.getDownloadId());
				
				Message msg = eventHandler.obtainMessage(13, currentDownloader);
				eventHandler.sendMessage(msg);
			}
		} else {
			// 받을 다운로더가 없는 조각은 건너뛴다
			int skipped = Math.min(skipSize, buf.length);
			skipSize -= skipped;
			binaryActive = skipSize > 0;
			remainBytes = skipped < buf.length ? Arrays.copyOfRange(buf, skipped, buf.length) : null;
		}
		return remainBytes;
	}

	@Override
	protected void writePacket(Command request) {
		// Runs on the send thread; a write failure counts as an unexpected disconnect.
		if (outputStream != null && request != null) {
			byte[] buf = request.toBytes();
			try {
				this.outputStream.write(buf);
				this.outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.log(tag, "[send] error");
				onDisconnected(false);
			}
		}
	}

	public static interface SocketListener {
		public void onBinaryAdded(BinaryDownloader download);

		public void onBinaryState(boolean finished, BinaryDownloader download);

		public void onBinaryStarted(BinaryDownloader download);
	}

	@Override
	protected EventHandler createEventHandler() {
		return new SocketHandler(this);
	}

	static class SocketHandler extends Connection.EventHandler<CommandMessage> {

		SocketHandler(Connection connection) {
			super(connection);
		}

		@Override
		public void handleMessage(Message msg) {
			// The base handles codes 0 to 3 first, and this switch relays codes 10 to 13 to the
			// SocketListener callbacks.
			super.handleMessage(msg);

			Connection conn = connection.get();
			if (conn != null && conn instanceof SocketConnection) {
				SocketConnection socketConn = (SocketConnection) conn;
				BinaryDownloader dw;

				switch (msg.what) {
				case 10: // SocketConnection 의 binary started
					dw = (BinaryDownloader) msg.obj;
					socketConn.notifyBinaryAdded(dw);
					break;

				case 11: // SocketConnection 의 binary data received
					dw = (BinaryDownloader) msg.obj;
					socketConn.notifyBinaryStarted(dw);
					break;

				case 12: // SocketConnection 의 binary piece completed
					dw = (BinaryDownloader) msg.obj;
					socketConn.notifyBinaryState(false, dw);
					break;

				case 13: // SocketConnection 의 binary completed
					dw = (BinaryDownloader) msg.obj;
					socketConn.notifyBinaryState(true, dw);
					break;

				}
			}
		}
	}
}
