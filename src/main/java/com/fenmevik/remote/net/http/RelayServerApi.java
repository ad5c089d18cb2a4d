package com.fenmevik.remote.net.http;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.data.parser.AddressResultParser;
import com.fenmevik.remote.data.parser.ResultListParser;
import com.fenmevik.remote.data.parser.UdidResultParser;
import com.fenmevik.remote.data.relay.AddressResult;
import com.fenmevik.remote.data.relay.ResultList;
import com.fenmevik.remote.data.relay.UdidResult;
import com.fenmevik.remote.net.ResultListener;

import java.util.ArrayList;

public class RelayServerApi extends ApiThread {
    
    private static RelayServerApi instance;
    
    private RelayServerApi() {
        super("RelayServerApi");
    }
    
    public static RelayServerApi getInstance()
    {
        if (instance == null) {
            synchronized (RelayServerApi.class) {
                if (instance == null) {
                    instance = new RelayServerApi();
                }
            }
        }
        
        return instance;
    }
    
    public void matchPincode(String pincode, ResultListener<UdidResult> listener)
    {
        String url = "https://api.vendor.example/remote/matchPincode.php?pincode=" + pincode;
        Logger.log("RelayServerApi", "request : " + url);
        enqueue(url, new UdidResultParser(), listener);
    }

    public void getStates(ArrayList<String> udids, ResultListener<ResultList> listener)
    {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<udids.size(); i++) {
            sb.append(udids.get(i));
            if (i < udids.size() - 1) {
                sb.append(",");
            }
        }
        String url = "https://api.vendor.example/remote/getState.php?udids=" + sb.toString();
        Logger.log("RelayServerApi", "request : " + url);
        enqueue(url, new ResultListParser(), listener);
    }

    public void getRelay(String udid, ResultListener<AddressResult> listener)
    {
        String url = "https://api.vendor.example/remote/getRelay.php?udid=" + udid;
        Logger.log("RelayServerApi", "request : " + url);
        enqueue(url, new AddressResultParser(), listener);
    }
}
