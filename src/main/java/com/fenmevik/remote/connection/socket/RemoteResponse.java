/*
 * Wraps one JSON reply from the PC and reads fields without throwing: each getter returns null
 * when the text failed to parse, the key is missing, or the value has the wrong type. Top-level
 * fields such as cmd and targetapp are read directly, while nested values come from the "param"
 * object through getParam.
 */
package com.fenmevik.remote.connection.socket;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.Response;
import com.fenmevik.remote.data.PlayerType;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteResponse implements Response {

    public JSONObject json;
    
    public RemoteResponse(String value)
    {
        try {
            // On malformed text json stays null, which every getter checks before reading.
            json = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private Object getValue(JSONObject json, String key)
    {
        Object value = null;
        try {
            value = json.get(key);
        } catch (JSONException e) {
        }
        
        return value;
    }
    
    public String getCommand()
    {
    	return getString("cmd");
    }
    
    public String getString(String key)
    {
        String value = null;
        if (json != null) {
            try {
				// getString coerces non-string values to text, so a numeric port comes back as
				// "9000".
				value = json.getString(key);
			} catch (JSONException e) {
			}
        }
        return value;
    }
    
    public PlayerType getTargetApp()
    {
        String target = getString("targetapp");
        if (!StringUtils.isBlank(target)) {
        	// Only a non-blank targetapp is looked up; blank or missing gives null.
        	return PlayerType.fromKey(target);
        }
        else {
        	return null;
        }
    }

    public JSONObject getJsonObject(String key)
    {
        JSONObject ret = null;
        if (json != null) {
            try {
				ret = json.getJSONObject(key);
			} catch (JSONException e) {
			}
        }
        return ret;
    }
    
    // a top-level value as text (login reply), else the value inside "param" (caption replies)
    @SuppressWarnings("unchecked")
    public <T> T getArgument(String key)
    {
        // A top-level key wins even if "param" holds the same key; the unchecked cast means a
        // wrong expected type fails with ClassCastException at the caller's assignment.
        String value = getString(key);
        return (T) (value != null ? value : getParam(key));
    }

    public Object getParam(String key)
    {
        Object value = null;
        
        if (json != null)
        {
            JSONObject param = getJsonObject("param");
            if (param != null) {
            	// The value keeps its parsed type, such as a number or a nested JSONObject.
            	value = getValue(param, key);
            }
        }
        
        return value;
    }
}
