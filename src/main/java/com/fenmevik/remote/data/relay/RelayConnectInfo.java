package com.fenmevik.remote.data.relay;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.XmlHandler;

import org.xml.sax.Attributes;

/**
 * ip, port and retVal are leaf children handled here. Without a port element, port stays 0;
 * without retVal, result stays null.
 */
public class RelayConnectInfo implements XmlHandler {
    public ResultCode result;
    public String ip;
    public int port;

    @Override
    public XmlHandler onChildElement(String name) {
        if (name.equals("port") || name.equals("ip") || name.equals("retVal")){
            return this;
        }
        return null;
    }

    @Override
    public void onElementStart(String name, Attributes attributes) {

    }

    @Override
    public void onText(String name, String textContent) {
        if (name.equals("ip")) {
            ip = textContent;
        }else if (name.equals("port")) {
            port = StringUtils.parseInt(textContent, 0);
        }else if (name.equals("retVal")) {
            result = ResultCode.fromCode(StringUtils.parseInt(textContent, 0));
        }
    }
}
