/*
 * Builds a ResultList as the handler for a top-level element named root, so the inherited SAX
 * parse fills it and delivers it.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.ElementHandler;
import com.fenmevik.remote.data.relay.ResultList;

public class ResultListParser extends XmlResponseHandler{

    @Override
    protected String rootElementName() {
        return "root";
    }

    @Override
    protected ElementHandler createResult() {
        return newResultList();
    }

    protected ResultList newResultList() {
        return new ResultList();
    }
}
