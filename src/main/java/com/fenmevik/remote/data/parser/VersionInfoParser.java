/*
 * Parses a document rooted at root into a VersionInfo, which keeps its min_ver and close_ad texts.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.info.VersionInfo;

public class VersionInfoParser extends XmlResponseParser<VersionInfo> {
    @Override
    protected VersionInfo createResult() {
        return new VersionInfo();
    }

    @Override
    protected String getRootTag() {
        return "root";
    }
}
