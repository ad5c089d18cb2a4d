package com.fenmevik.remote.data.relay;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.ElementHandler;

import org.xml.sax.Attributes;

/**
 * Returning this for retVal, udid and state makes their text end here, and other children are
 * ignored. returnCode stays null until a retVal element ends.
 */
public class UdidResult implements ElementHandler {
    public ErrorCode returnCode;
    public String udid;
    public int state;

    @Override
    public ElementHandler childElement(String name) {
        if (name.equals("retVal") || name.equals("udid") || name.equals("state")){
            return this;
        }
        return null;
    }

    @Override
    public void onElementStart(String name, Attributes attributes) {
    }

    @Override
    public void onElementEnd(String name, String textContent) {
        if (name.equals("retVal")) {
            returnCode = ErrorCode.fromCode(StringUtils.parseIntOr(textContent, 0));
        }else if (name.equals("udid")) {
            udid = textContent;
        }else if (name.equals("state")) {
            state = StringUtils.parseIntOr(textContent, 0);
        }
    }
}
