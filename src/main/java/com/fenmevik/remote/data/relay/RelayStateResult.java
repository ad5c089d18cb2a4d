package com.fenmevik.remote.data.relay;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.XmlHandler;

import org.xml.sax.Attributes;

/**
 * Returning this for retVal, udid and state makes their text end here, and other children are
 * ignored. result stays null until a retVal element ends.
 */
public class RelayStateResult implements XmlHandler {
    public ResultCode result;
    public String udid;
    public int state;

    @Override
    public XmlHandler onChildElement(String name) {
        if (name.equals("retVal") || name.equals("udid") || name.equals("state")){
            return this;
        }
        return null;
    }

    @Override
    public void onElementStart(String name, Attributes attributes) {
    }

    @Override
    public void onText(String name, String textContent) {
        if (name.equals("retVal")) {
            result = ResultCode.fromCode(StringUtils.parseInt(textContent, 0));
        }else if (name.equals("udid")) {
            udid = textContent;
        }else if (name.equals("state")) {
            state = StringUtils.parseInt(textContent, 0);
        }
    }
}
