/*
 * Parses a document rooted at root into a RelayStateResult, which handles the root's children.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.relay.RelayStateResult;

public class ItemListParser extends XmlResponseParser<RelayStateResult> {
    @Override
    protected RelayStateResult createResult() {
        return new RelayStateResult();
    }

    @Override
    protected String getRootTag() {
        return "root";
    }
}
