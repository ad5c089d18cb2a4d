/*
 * Parses a document rooted at root into a RelayConnectInfo, which handles the root's children.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.relay.RelayConnectInfo;

public class PlaylistParser extends XmlResponseParser<RelayConnectInfo> {

    @Override
    protected RelayConnectInfo createResult() {
        return new RelayConnectInfo();
    }

    @Override
    protected String getRootTag() {
        return "root";
    }
}
