/*
 * Turns a remote response whose cmd is "bin" into a chunk record holding a binary id and its
 * start, end and total size values.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.socket.RemoteResponse;

public class BinaryChunk {

    public String binId;
    public int startPos;
    public int endPos;
    public int totalSize;

    public static BinaryChunk fromMessage(RemoteResponse msg) {
        BinaryChunk chunk = null;
        String cmd = msg.getString("cmd");
        // Any other cmd, or none at all, returns null, so callers must check the result before
        // use.
        if (!StringUtils.isBlank(cmd) && "bin".equals(cmd)) {
            chunk = new BinaryChunk();
            chunk.binId = (String) msg.getParam("binid");
            // The three size fields are parsed from string params, with 0 passed as the fallback.
            chunk.startPos = StringUtils.parseInt(
                    (String) msg.getParam("startpos"), 0);
            chunk.endPos = StringUtils.parseInt(
                    (String) msg.getParam("endpos"), 0);
            chunk.totalSize = StringUtils.parseInt(
                    (String) msg.getParam("totalsize"), 0);
        }
        return chunk;
    }
}
