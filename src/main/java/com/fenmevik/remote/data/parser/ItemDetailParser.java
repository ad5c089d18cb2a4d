/*
 * Parses a document rooted at root into a RelayStateListResult, which receives the root element's
 * children.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.relay.RelayStateListResult;

public class ItemDetailParser extends XmlResponseParser<RelayStateListResult> {
    @Override
    protected RelayStateListResult createResult() {
        return new RelayStateListResult();
    }

    @Override
    protected String getRootTag() {
        return "root";
    }
}
