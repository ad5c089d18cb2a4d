/*
 * Builds one outgoing command as JSON and frames it for the socket. The JSON holds cmd, an
 * optional targetapp key, arguments merged at the top level, and params nested under "param" when
 * any exist. toBytes puts the JSON's byte length and packet type 1 ahead of it, the same framing
 * SocketConnection.processBuffer reads back.
 */
package com.fenmevik.remote.connection.socket;

import com.fenmevik.remote.common.util.ByteUtils;
import com.fenmevik.remote.connection.Request;
import com.fenmevik.remote.data.PlayerType;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Command implements Request {
    private String command;
    private PlayerType target;
    private HashMap<String, Object> arguments;
    private HashMap<String, Object> params;

    public Command(String command, PlayerType target) {
        this.command = command;
        this.target = target;
        arguments = new HashMap<>();
        params = new HashMap<>();
    }

    public void putArgument(String key, Object value) {
        arguments.put(key, value);
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    // Packet layout: 4-byte length, 1-byte type, then the JSON payload
    public byte[] toBytes() {
        byte[] message = toJson().getBytes();
        // Length counts encoded bytes, not characters; an 11-byte JSON gives a 16-byte packet with
        // the length field set to 11, type at index 4 and JSON from index 5.
        byte[] data = new byte[4+1+message.length];
        byte[] packetLen = ByteUtils.intToBytes(message.length);
        System.arraycopy(packetLen, 0, data, 0, packetLen.length);
        data[4] = 1;

        System.arraycopy(message, 0, data, 5, message.length);

        return data;
    }

    protected String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("cmd", command);
            if (target != null) json.put("targetapp", target.getKey());

            // Arguments are written after cmd and targetapp, so an argument with either key
            // replaces it.
            fillJson(json, arguments);
            if (params.size() > 0) {
                JSONObject jsonParams = new JSONObject();
                fillJson(jsonParams, params);
                json.put("param", jsonParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private JSONObject fillJson(JSONObject json, HashMap<String, Object> data) {
        for(String key: data.keySet()) {
            Object value = data.get(key);
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
