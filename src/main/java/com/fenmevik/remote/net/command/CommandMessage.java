package com.fenmevik.remote.net.command;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.TargetApp;
import com.fenmevik.remote.net.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandMessage implements Response {

    public JSONObject json;
    
    public CommandMessage(String value)
    {
        try {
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
				value = json.getString(key);
			} catch (JSONException e) {
			}
        }
        return value;
    }
    
    public TargetApp getTargetApp()
    {
        String target = getString("targetapp");
        if (!StringUtils.isBlank(target)) {
        	return TargetApp.fromKey(target);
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
    
    public Object getParam(String key)
    {
        Object value = null;
        
        if (json != null)
        {
            JSONObject param = getJsonObject("param");
            if (param != null) {
            	value = getValue(param, key);
            }
        }
        
        return value;
    }
}
