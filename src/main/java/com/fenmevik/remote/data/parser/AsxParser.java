/*
 * Parses documents whose root element is asx into a PlayListParser result through the shared XML
 * response parser.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.PlayListParser;

public class AsxParser extends XmlResponseParser<PlayListParser> {

    @Override
    protected PlayListParser createResult() {
        return new PlayListParser();
    }

    @Override
    protected String getRootTag() {
        return "asx";
    }
}
