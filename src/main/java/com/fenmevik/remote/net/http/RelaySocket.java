/*
 * Talks to a relay server over a socket. Each outgoing command is framed behind a text header
 * line. Incoming text header lines are stripped before the base class parses the rest. connectHost
 * asks the relay to join a host by udid, and the reply's third comma-separated field is a code
 * mapped to ConnectResult, with non-success codes reported as connect failures. Connecting starts
 * the relay ping service and disconnecting stops it.
 */
package com.fenmevik.remote.net.http;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.SocketConnection;

import java.io.IOException;

public class RelaySocket extends SocketConnection {

    public RelaySocket(String ip, int port) {
        super(ip, port);
        
        tag = "RelaySocket";
    }
    
    private void handleHeader(String msg) {

        String[] headers = msg.split(",");
        // A header with fewer than three comma-separated fields ends the connection. For example,
        // "connecthost,0" has only two.
        if (headers.length < 3) {
            handleDisconnected(false);
            return;
        }

        // Headers other than connecthost, such as relay lines, get nothing here beyond the
        // field-count check.
        if ("connecthost".equals(headers[0])) {
            // connect
            ConnectResult result = ConnectResult.fromCode(StringUtils.parseInt(headers[2], 0));
            if (result == null) {
                handleConnectFailed(AbstractConnection.ConnectError.FAILED);
            }
            else if (result != ConnectResult.SUCCESS) {
                Logger.log(tag, "relay connection error");
                switch (result) {
                    // Only the already-connected code has its own error; every other non-success
                    // code becomes FAILED.
                    case ERROR_RELAY_ALREADY_CONNECTED: {
                        handleConnectFailed(AbstractConnection.ConnectError.ALREADY_CONNECTED);
                        break;
                    }
                    case SUCCESS:
                    case ERROR_DEFAULT:
                    case ERROR_BAD_CONNECTION:
                    case ERROR_SOCKET:
                    case ERROR_PROTOCOL:
                    case ERROR_DB_ENV:
                    case ERROR_RELAY_DB:
                    case ERROR_RELAY_NOT_FOUND:
                    case ERROR_FRONT_NOT_FOUND:
                    case ERROR_RELAY_MAX_COUNT:
                    {
                        handleConnectFailed(AbstractConnection.ConnectError.FAILED);
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    protected void sendRequest(Command command)
    {
        if (outputStream == null || command == null)
            return;
        
        byte[] data = command.toBytes();
        
        // Each command goes out as a text header carrying its byte length, then a newline, then
        // the raw bytes. For example, a 42-byte command is preceded by "relay,0,42\n".
        String msg = "relay,0," + data.length;
        byte[] headers = msg.getBytes();
        
        try {
            
            outputStream.write(headers);
            
            outputStream.write('\n');
            
            outputStream.write(data);
            
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            handleDisconnected(false);
        }
    }
    
    public boolean connectHost(String udid)
    {
        boolean ret = false;

        if (outputStream != null && !StringUtils.isBlank(udid))
        {
            // The line is queued, not written now, so true means only that it was queued.
            String cmd = "connecthost,0," + udid + "\n";
            enqueueText(cmd);

            ret = true;
        }

        return ret;
    }

    @Override
    protected boolean processBuffer()
    {
        boolean ret = false;

        if (buffer != null && buffer.length != 0) {

            String string = new String(buffer);
            // pos > 0 needs a non-empty line before the newline; a buffer that starts with a
            // newline is left to the base class.
            int pos = string.indexOf('\n');
            if (pos > 0) {
                String msg = string.substring(0, pos);
                
                // Only lines starting with these three words count as relay headers, and anything
                // else is left for the base class.
                if (msg.startsWith("connecthost") || msg.startsWith("relay") || msg.startsWith("ping")) {
                    Logger.log(tag, "- header : " + msg);
                    handleHeader(msg);
                    
                    if (buffer != null && buffer.length > pos + 1) {
                        byte[] next = new byte[buffer.length - pos - 1];
                        System.arraycopy(buffer, pos + 1, next, 0, next.length);
                        // The header line and its newline are dropped, and the remaining bytes are
                        // kept for the next pass.
                        buffer = next;
                    }
                    else {
                        buffer = null;
                    }
                    // one line is stripped per call: ask to be called again for the next one
                    ret = true;
                }
            }

            // The base class still runs on what is left, and the result is true if either step
            // returned true.
            ret = super.processBuffer() || ret;
        }

        return ret;
    }
    
    // close(), closeAndClear() and the failure paths all end in disconnect()
    @Override
    public void disconnect() {
        
        RelayPingService.stop(GRApplication.getInstance());
        
        super.disconnect();
    }
    
    @Override
    protected void notifyConnected() {
        super.notifyConnected();
        
        RelayPingService.start(GRApplication.getInstance());
    }

    public boolean sendPing() {

        if (outputStream == null)
        {
            return false;
        }

        // send ping
        String cmd = "ping,0\n";
        enqueueText(cmd);
        return true;
    }

    /**
     * fromCode searches the values in order and returns null for any code not listed.
     */
    enum ConnectResult
    {
        SUCCESS(0),
        ERROR_DEFAULT(144700),
        ERROR_BAD_CONNECTION(144701),
        ERROR_SOCKET(144702),
        ERROR_PROTOCOL(144703),
        ERROR_DB_ENV(144704),
        ERROR_RELAY_DB(144705),
        ERROR_RELAY_NOT_FOUND(144706),
        ERROR_FRONT_NOT_FOUND(144707),
        ERROR_RELAY_MAX_COUNT(144708),
        ERROR_RELAY_ALREADY_CONNECTED(144709);
        
        int errorCode;
        
        ConnectResult(int errorCode) {
            this.errorCode = errorCode;
        }
        
        public static ConnectResult fromCode(int code)
        {
            for (ConnectResult c: values()) {
                if (c.errorCode == code)
                    return c;
            }
            
            return null;
        }
    };
}
