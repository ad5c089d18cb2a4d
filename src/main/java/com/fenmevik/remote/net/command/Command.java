/*
 * Outgoing command built as a JSON object and framed for the socket. Params land at the top level
 * beside "cmd" and "targetapp". Extras are nested under "param" only when at least one exists.
 * toBytes wraps the JSON text in a 4-byte length, a flag byte of 1 and the body.
 */
package com.fenmevik.remote.net.command;

import com.fenmevik.remote.common.util.NetworkUtils;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.net.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Command implements Request {
	private String name;
	private HashMap<String, Object> params;
	private HashMap<String, Object> extras;
	private GomApp target;

	public Command(String command, GomApp target) {
		this.name = command;
		this.target = target;
		this.params = new HashMap<String, Object>();
		this.extras = new HashMap<String, Object>();
	}
	
	private JSONObject putAll(JSONObject json, HashMap<String, Object> map) {
		for (String key : map.keySet()) {
			Object obj = map.get(key);
			try {
				// A value JSONObject rejects is logged and its key left out.
				json.put(key, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public void setParam(String key, Object value) {
		this.params.put(key, value);
	}

	/**
	 * 커맨드를 byte[]로 생성한다.
	 */
	public byte[] toBytes() {
		String json = toJson();

		byte[] body = json.getBytes();

		// payload size : 4 bytes
		byte[] result = new byte[4 + 1 + body.length];
		// The length counts encoded bytes, not characters: {"cmd":"pong"} is 14 bytes, giving a
		// 19-byte frame.
		byte[] sizeByte = NetworkUtils.intToBytes(body.length);

		// payload making..
		// 4 byte + 1 byte (flag) + body
		System.arraycopy(sizeByte, 0, result, 0, sizeByte.length); // size
		result[4] = 1; // flag : 1 (type : command)
		System.arraycopy(body, 0, result, 5, body.length); // body

		return result;
	}

	protected String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("cmd", name);
			if (this.target != null) {
				json.put("targetapp", this.target.getKey());
			}

			// Params are added after cmd and targetapp, so a param with either key replaces it.
			putAll(json, this.params);

			if (this.extras.size() > 0) {
				JSONObject param = new JSONObject();
				putAll(param, this.extras);

				json.put("param", param);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	public void setExtra(String key, Object value) {
		this.extras.put(key, value);
	}

}
