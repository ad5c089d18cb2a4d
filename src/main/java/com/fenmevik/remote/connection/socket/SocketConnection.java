/*
 * TCP implementation of AbstractConnection using frames of a 4-byte length, a type byte and a
 * payload. The receive thread appends each read to buffer and consumes it repeatedly. In packet
 * mode processBuffer parses JSON responses, updates shared ContentState, answers pings and
 * registers downloaders. Once a response parses as a BinaryChunkInfo header, the loop switches to
 * binary mode and feedDownload passes raw bytes to the matching BinaryDownloader, or skips them,
 * until the chunk ends. Download events are posted so DownloadListeners run on the event handler's
 * thread, and buffer and download state are shared with clearListeners under this object's
 * monitor.
 */
package com.fenmevik.remote.connection.socket;

import android.os.Message;

import com.fenmevik.remote.common.util.ByteUtils;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.data.BinaryChunkInfo;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ContentType;
import com.fenmevik.remote.data.PlayerType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class SocketConnection extends AbstractConnection<Socket, Command, RemoteResponse> {

    public interface DownloadListener {
        void onDownloadPrepared(BinaryDownloader data);

        void onDownloadStarted(BinaryDownloader data);

        void onDownloaded(boolean completed, BinaryDownloader data);
    }

    protected InputStream inputStream;
    protected OutputStream outputStream;

    /**
     * Bytes received but not yet consumed; null stands for empty, and it may hold a partial packet
     * or the start of the next one.
     */
    protected byte[] buffer = null;
    private String host;
    private int port;

    /**
     * Downloaders keyed by binid, created lazily on the first capture, albumart or playlist
     * response; a completed one is removed.
     */
    private HashMap<String, BinaryDownloader> downloaders;
    private BinaryDownloader currentDownloader;
    private Vector<DownloadListener> downloadListeners = new Vector<>();

    /**
     * When true the receive loop treats incoming bytes as raw chunk data rather than framed
     * packets.
     */
    private boolean binaryIncoming = false;
    // bytes still to skip of a piece whose binId has no downloader
    private int skipSize = 0;

    public SocketConnection(String host, int port) {
        super("GomRemoteSocket");
        this.host = host;
        this.port = port;
    }

    @Override
    protected EventHandler createEventHandler() {
        return new SocketEventHandler(this);
    }

    // Consumes one complete packet from the buffer, parsing it when it is JSON; returns true if one was consumed
    protected boolean processBuffer() {
        if(buffer == null || buffer.length == 0) return false;
        Logger.log(tag, "[buffer] " + new String(buffer));
        // The length field is read only once at least 5 bytes are there; a shorter buffer returns
        // false and waits for more data.
        if(buffer == null || buffer.length < 5) return false;

        int len = ByteUtils.bytesToInt(buffer);
        if(len < 0) return false;
        byte packetType = buffer[4];
        // The whole payload must be present: with len 20 the packet needs 25 bytes, so a 23-byte
        // buffer returns false and waits while a 30-byte buffer parses the packet and keeps the
        // last 5 bytes.
        if(buffer.length - 5 >= len) {
            // only type 1 (JSON text) is read; a complete packet of another type is skipped
            if(packetType == 1) {
                String json = new String(buffer, 5, len);
                Logger.log(tag, "- data : " + json);

                // handleResponse updates state and posts to listeners, then dispatchCommand
                // registers a downloader for the response's binid before any chunk header is
                // looked up by binid in handleDownloadHeader.
                RemoteResponse response = parseMessage(json);
                handleResponse(response);
                dispatchCommand(response);

                BinaryChunkInfo chunkInfo = BinaryChunkInfo.parse(response);
                if(chunkInfo != null) {
                    // Set before the header is handled, so the next loop pass feeds the bytes
                    // after this packet to feedDownload, even when no downloader exists and they
                    // are being skipped.
                    binaryIncoming = true;
                    handleDownloadHeader(chunkInfo);
                }
            }

            if(buffer != null && buffer.length > len+5) {
                byte[] temp = new byte[buffer.length - (len+5)];
                System.arraycopy(buffer, len+5, temp, 0, temp.length);
                buffer = temp;
            }
            else {
                buffer = null;
            }
            return true;
        }
        return false;
    }

    /**
     * closeAndClear and close both notify listeners directly on the calling thread, while they are
     * still registered, and then tear down; only closeAndClear then drops the listeners,
     * downloaders and buffer.
     */
    public void closeAndClear() {
        notifyDisconnected(true);
        disconnect();
        clearListeners();
    }

    public void close() {
        notifyDisconnected(true);
        disconnect();
    }

    @Override
    protected void readLoop(Socket socket) {
        int read = 0;
        final byte[] temp = new byte[1024];
        // The 1000 ms read timeout set in connectSocket makes read throw SocketTimeoutException
        // whenever a second passes without data; those are ignored and the read retried. Any other
        // exception, or -1 at end of stream, ends the thread through handleDisconnected(false).
        while(true) {
            try {
                read = inputStream.read(temp);
                Logger.log(tag, "[read] "+read);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(tag, "[read] error : finish receive thread");
                handleDisconnected(false);
                return;
            }
            if(read > 0) {
                // clearListeners() empties the buffer from another thread
                synchronized(this) {
                    if(buffer == null) {
                        buffer = new byte[read];
                        System.arraycopy(temp, 0, buffer, 0, buffer.length);
                    }
                    else {
                        byte[] t = new byte[buffer.length + read];
                        System.arraycopy(buffer, 0, t, 0, buffer.length);
                        System.arraycopy(temp, 0, t, buffer.length, read);
                        buffer = t;
                    }
                    boolean continuous;
                    // Drains the buffer: binary mode always asks for another pass, packet mode
                    // continues while processBuffer consumes packets. If a header leaves 300 raw
                    // bytes and the chunk needs more, feedDownload returns null, so the next pass
                    // reaches processBuffer, which returns false and ends the loop.
                    do {
                        if(binaryIncoming && buffer != null) {
                            buffer = feedDownload(buffer);
                            continuous = true;
                        }
                        else {
                            continuous = processBuffer();
                        }
                    } while(continuous);
                }
                Logger.log(tag, "- continue read");
                Arrays.fill(temp, (byte)0);
            }
            else if(read < 0) {
                Logger.log(tag, "[read] -1 : finish receive thread");
                handleDisconnected(false);
                return;
            }
        }
    }

    @Override
    protected Socket createSocket() {
        return new Socket();
    }

    public boolean isTransferring() {
        return false;
    }

    public void removeDownloadListener(DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    @Override
    public void disconnect() {
        Logger.log(tag, "close");
        super.disconnect();
        try {
            if(inputStream != null) {
                inputStream.close();
            }
            if(outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addDownloadListener(DownloadListener listener) {
        downloadListeners.add(listener);
    }

    @Override
    protected void notifyResponse(RemoteResponse response) {
        super.notifyResponse(response);

        String cmd = response.getCommand();
        if(StringUtils.isEmpty(cmd)) return;

        if("disconnect".equals(cmd)) {
            disconnect();
            clearListeners();
        }
    }

    @Override
    protected void connectSocket(Socket socket) throws IOException {
        Logger.log(tag, "connect to : " + host + "/" + port);
        socket.setSoTimeout(1000);
        socket.connect(new InetSocketAddress(host, port), 5000);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    @Override
    public synchronized void clearListeners() {
        Logger.log(tag, "clear");
        super.clearListeners();
        downloadListeners.clear();
        if(downloaders != null) {
            downloaders.clear();
        }
        currentDownloader = null;
        buffer = null;
    }

    /**
     * Runs on the receive thread before the response is posted, so shared ContentState is updated
     * before listeners see the message.
     */
    protected void handleResponse(RemoteResponse response) {
        if (response != null) {
            String cmd = response.getCommand();
            if(!StringUtils.isEmpty(cmd)) {
                if("run".equals(cmd)) {
                    // The target app picks which ContentState to update; loaded is set from
                    // whether state equals "on" when that param is present, and the versions are
                    // copied from top-level keys on every run message.
                    ContentState data = ConnectionManager.getInstance().getData(response.getTargetApp());
                    Object state = response.getParam("state");
                    if(state != null) {
                        data.setLoaded("on".equals((String) state));
                    }

                    data.requiredVersion = response.getString("requiredver");
                    data.launchedVersion = response.getString("launchedver");
                }
                else if("ping".equals(cmd)) {
                    // Pings are answered from the receive thread by queueing a pong with the same
                    // pingid on the send thread; a ping without pingid gets no answer.
                    Object pingId = response.getParam("pingid");
                    if(pingId != null) {
                        Command pong = new Command("pong", PlayerType.GOM_REMOTE);
                        pong.putParam("pingid", pingId);
                        enqueueRequest(pong);
                    }
                }
                else if("abrepeat".equals(cmd)) {
                    ContentState data = ConnectionManager.getInstance().getData(response.getTargetApp());
                    // Any abrepeat value other than "on" turns section repeat off; a missing key
                    // leaves it unchanged, as do missing a and b keys for the bounds.
                    Object ab = response.getParam("abrepeat");
                    if(ab != null) {
                        if("on".equals(ab)) {
                            data.isSectionRepeat = true;
                        }
                        else {
                            data.isSectionRepeat = false;
                        }
                    }
                    Object start = response.getParam("a");
                    if(start != null) {
                        data.sectionStart = StringUtils.parseInt((String) start, 0);
                    }
                    Object end = response.getParam("b");
                    if(end != null) {
                        data.sectionEnd = StringUtils.parseInt((String) end, 0);
                    }
                }
            }
        }
        super.handleResponse(response);
    }

    private RemoteResponse parseMessage(String message) {
        return new RemoteResponse(message);
    }

    @Override
    protected void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void dispatchCommand(RemoteResponse response) {
        // Only these three commands lead to a download; each maps to the ContentType the
        // downloader is created with.
        String cmd = response.getString("cmd");
        if("capture".equals(cmd)) {
            startDownload(ContentType.SNAPSHOT, response);
        }
        else if("albumart".equals(cmd)) {
            startDownload(ContentType.ALBUMNART, response);
        }
        else if("playlist".equals(cmd)) {
            startDownload(ContentType.PLAYLIST, response);
        }
    }

    @Override
    protected void sendText(String str) {
        // Both send methods run on the send thread; a write error ends the connection through
        // handleDisconnected(false), which tears it down.
        if(outputStream == null || StringUtils.isEmpty(str)) return;

        try {
            outputStream.write(str.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            handleDisconnected(false);
        }
    }

    @Override
    protected void sendRequest(Command cmd) {
        if(outputStream == null || cmd == null) return;

        byte[] req = cmd.toBytes();

        try {
            outputStream.write(req);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(tag, "[send] error");
            handleDisconnected(false);
        }
    }

    private void startDownload(ContentType type, RemoteResponse response) {
        PlayerType targetApp = PlayerType.fromKey(response.getString("targetapp"));
        // A second response with a known binid reuses the existing downloader without posting
        // another prepared event.
        String binId = (String) response.getParam("binid");
        if(downloaders == null) {
            downloaders = new HashMap<>();
        }
        BinaryDownloader downloader = downloaders.get(binId);
        if(downloader == null) {
            downloader = new BinaryDownloader(binId, type, targetApp);
            downloaders.put(binId, downloader);
            Message msg = eventHandler.obtainMessage(MSG_DOWNLOAD_PREPARED, downloader);
            eventHandler.sendMessage(msg);
        }
    }

    private void notifyDownloadStarted(BinaryDownloader data) {
        for(DownloadListener listener: downloadListeners) {
            listener.onDownloadStarted(data);
        }
    }

    private void handleDownloadHeader(BinaryChunkInfo data) {
        BinaryDownloader downloader = downloaders != null ? downloaders.get(data.binId) : null;
        currentDownloader = downloader;
        // With no downloader the chunk's bytes are skipped; positions are inclusive, so startPos 0
        // and endPos 1023 give a skipSize of 1024.
        if(downloader == null) {
            skipSize = data.endPos - data.startPos + 1;
            return;
        }

        downloader.setChunkInfo(data);
        Message msg = eventHandler.obtainMessage(MSG_DOWNLOAD_STARTED, currentDownloader);
        eventHandler.sendMessage(msg);
    }

    private synchronized byte[] feedDownload(byte[] buffer) {
        // Skip example: with skipSize 1024, a 600-byte buffer is all skipped, leaving 424 and
        // binary mode on; a later 500-byte buffer skips 424, turns binary mode off and returns the
        // last 76 bytes to be parsed as packets.
        if (currentDownloader == null) {
            int skipped = Math.min(skipSize, buffer.length);
            skipSize -= skipped;
            binaryIncoming = skipSize > 0;
            return skipped < buffer.length ? Arrays.copyOfRange(buffer, skipped, buffer.length) : null;
        }

        byte[] remain = currentDownloader.append(buffer);
        if(remain != null) {
            Logger.log(tag, "remain : "+new String(remain));
        }
        if(currentDownloader == null) return null;
        // Failure and completion both leave binary mode; only a completed downloader is removed
        // from the map, so a failed one stays registered under its binid.
        if(currentDownloader.isFailed()) {
            binaryIncoming = false;
            Message msg = eventHandler.obtainMessage(MSG_DOWNLOAD_FAILED, currentDownloader);
            eventHandler.sendMessage(msg);
        }
        if(currentDownloader == null) return null;
        if(currentDownloader.isCompleted()) {
            binaryIncoming = false;
            Logger.log("BinaryDownloader", "[download complete]");
            downloaders.remove(currentDownloader.getBinId());
            Message msg = eventHandler.obtainMessage(MSG_DOWNLOAD_COMPLETED, currentDownloader);
            eventHandler.sendMessage(msg);
        }
        return remain;
    }

    /**
     * Lets the base class handle its four codes first, then maps the download codes to
     * DownloadListener calls: failed reports completed false, completed reports true.
     */
    static class SocketEventHandler extends EventHandler<RemoteResponse> {

        SocketEventHandler(AbstractConnection connection) {
            super(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AbstractConnection<?, ?, ?> con = connectionRef.get();
            if (con == null || !(con instanceof SocketConnection)) return;
            switch(msg.what) {
                case MSG_DOWNLOAD_PREPARED: {
                    BinaryDownloader download = (BinaryDownloader) msg.obj;
                    ((SocketConnection)con).notifyDownloadPrepared(download);
                    break;
                }
                case MSG_DOWNLOAD_STARTED: {
                    BinaryDownloader download = (BinaryDownloader) msg.obj;
                    ((SocketConnection)con).notifyDownloadStarted(download);
                    break;
                }
                case MSG_DOWNLOAD_FAILED: {
                    BinaryDownloader download = (BinaryDownloader) msg.obj;
                    ((SocketConnection)con).notifyDownloaded(false, download);
                    break;
                }
                case MSG_DOWNLOAD_COMPLETED: {
                    BinaryDownloader download = (BinaryDownloader) msg.obj;
                    ((SocketConnection)con).notifyDownloaded(true, download);
                    break;
                }
            }
        }
    }

    private void notifyDownloadPrepared(BinaryDownloader data) {
        for(DownloadListener listener: downloadListeners) {
            listener.onDownloadPrepared(data);
        }
    }

    private void notifyDownloaded(boolean completed, BinaryDownloader data) {
        for(DownloadListener listener: downloadListeners) {
            listener.onDownloaded(completed, data);
        }
    }

    /**
     * Kept above the base handler's codes 0 to 3, which its switch ignores, so both share one
     * handler.
     */
    private static final int MSG_DOWNLOAD_PREPARED = 10;
    private static final int MSG_DOWNLOAD_STARTED = 11;
    private static final int MSG_DOWNLOAD_FAILED = 12;
    private static final int MSG_DOWNLOAD_COMPLETED = 13;
}
