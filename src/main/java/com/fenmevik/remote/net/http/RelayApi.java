/*
 * Singleton that builds relay-server URLs for pincode matching, state lookup of several device
 * udids, and relay address lookup, and hands each to ApiThread.enqueue with a parser and the
 * caller's callback. Each request is logged before it is queued.
 */
package com.fenmevik.remote.net.http;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.connection.Callback;
import com.fenmevik.remote.data.parser.ItemDetailParser;
import com.fenmevik.remote.data.parser.ItemListParser;
import com.fenmevik.remote.data.parser.PlaylistParser;
import com.fenmevik.remote.data.relay.RelayConnectInfo;
import com.fenmevik.remote.data.relay.RelayStateListResult;
import com.fenmevik.remote.data.relay.RelayStateResult;

import java.util.ArrayList;

public class RelayApi extends ApiThread {
    
    private static RelayApi instance;
    
    private RelayApi() {
        super("RelayServerApi");
    }
    
    public static RelayApi getInstance()
    {
        // Lazy creation; the second check under the class lock stops two threads that both saw
        // null from creating two instances.
        if (instance == null) {
            synchronized (RelayApi.class) {
                if (instance == null) {
                    instance = new RelayApi();
                }
            }
        }
        
        return instance;
    }
    
    public void requestPincodeMatch(String pincode, Callback<RelayStateResult> listener)
    {
        String url = "https://api.vendor.example/remote/matchPincode.php?pincode=" + pincode;
        Logger.log("RelayServerApi", "request : " + url);
        enqueue(url, new ItemListParser(), listener);
    }

    public void requestStates(ArrayList<String> udids, Callback<RelayStateListResult> listener)
    {
        StringBuilder sb = new StringBuilder();
        // Joins udids with commas and no trailing comma: [a, b, c] gives "a,b,c", and an empty
        // list gives an empty udids value.
        for (int i=0; i<udids.size(); i++) {
            sb.append(udids.get(i));
            if (i < udids.size() - 1) {
                sb.append(",");
            }
        }
        String url = "https://api.vendor.example/remote/getState.php?udids=" + sb.toString();
        Logger.log("RelayServerApi", "request : " + url);
        enqueue(url, new ItemDetailParser(), listener);
    }

    public void requestRelay(String udid, Callback<RelayConnectInfo> listener)
    {
        String url = "https://api.vendor.example/remote/getRelay.php?udid=" + udid;
        Logger.log("RelayServerApi", "request : " + url);
        enqueue(url, new PlaylistParser(), listener);
    }
}
