package com.fenmevik.remote.data.relay;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.ElementHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ResultList implements ElementHandler {
    public ErrorCode returnCode;
    public int term;
    public List<UdidResult> results;

    /**
     * Each result element appends a new UdidResult in document order. That UdidResult then
     * receives the nested retVal, udid and state, so those never reach this list. results stays
     * null when no result element appears.
     */
    @Override
    public ElementHandler childElement(String name) {
        ElementHandler result = this;
        if (name.equals("retVal") || name.equals("term")) {
            // handled by this object
        } else if (name.equals("result")) {
            if (results == null) {
                results = new ArrayList<UdidResult>();
            }
            UdidResult udidResult = new UdidResult();
            results.add(udidResult);
            result = udidResult;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void onElementStart(String name, Attributes attributes) {

    }

    @Override
    public void onElementEnd(String name, String textContent) {
        if (name.equals("retVal")) {
            returnCode = ErrorCode.fromCode(StringUtils.parseIntOr(textContent, 0));
        }else if (name.equals("term")) {
            term = StringUtils.parseIntOr(textContent, 0);
        }
    }
}
