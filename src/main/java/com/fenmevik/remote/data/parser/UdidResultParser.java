/*
 * Builds a UdidResult as the handler for a top-level element named root, so the inherited SAX
 * parse fills it and delivers it.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.ElementHandler;
import com.fenmevik.remote.data.relay.UdidResult;

public class UdidResultParser extends XmlResponseHandler {

    @Override
    protected String rootElementName() {
        return "root";
    }

    @Override
    protected ElementHandler createResult() {
        return newUdidResult();
    }

    protected UdidResult newUdidResult() {
        return new UdidResult();
    }
}
