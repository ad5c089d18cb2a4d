/*
 * Reads a response whose cmd is "bin" into a chunk descriptor with an id, start, end and total
 * size; any other cmd gives null.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.socket.RemoteResponse;

public class BinaryChunkInfo {

	public String binId;
	public int startPos;
	public int endPos;
	public int totalSize;

	public static BinaryChunkInfo parse(RemoteResponse resp) {
		String cmd = resp.getString("cmd");
		if (StringUtils.isEmpty(cmd) || !"bin".equals(cmd)) {
			return null;
		}
		BinaryChunkInfo info = new BinaryChunkInfo();
		info.binId = (String) resp.getParam("binid");
		String startPosValue = (String) resp.getParam("startpos");
		// Positions arrive as string params and are parsed with 0 passed as the fallback.
		info.startPos = StringUtils.parseInt(startPosValue, 0);
		String endPosValue = (String) resp.getParam("endpos");
		info.endPos = StringUtils.parseInt(endPosValue, 0);

		String totalSizeValue = (String) resp.getParam("totalsize");
		info.totalSize = StringUtils.parseInt(totalSizeValue, 0);

		return info;
	}
}
