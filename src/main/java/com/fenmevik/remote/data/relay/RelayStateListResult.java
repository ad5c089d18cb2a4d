package com.fenmevik.remote.data.relay;

import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.XmlHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class RelayStateListResult implements XmlHandler {
    public ResultCode result;
    public int term;
    public List<RelayStateResult> results;

    /**
     * Each result element appends a new RelayStateResult in document order. That RelayStateResult then
     * receives the nested retVal, udid and state, so those never reach this list. results stays
     * null when no result element appears.
     */
    @Override
    public XmlHandler onChildElement(String name) {
        XmlHandler result = this;
        if (name.equals("retVal") || name.equals("term")) {
            // handled by this object
        } else if (name.equals("result")) {
            if (results == null) {
                results = new ArrayList<RelayStateResult>();
            }
            RelayStateResult udidResult = new RelayStateResult();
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
    public void onText(String name, String textContent) {
        if (name.equals("retVal")) {
            result = ResultCode.fromCode(StringUtils.parseInt(textContent, 0));
        }else if (name.equals("term")) {
            term = StringUtils.parseInt(textContent, 0);
        }
    }
}
