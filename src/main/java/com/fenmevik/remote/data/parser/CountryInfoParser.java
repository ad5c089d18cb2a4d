/*
 * Parses a document rooted at ROOT into a CountryInfo; the tag match is case-sensitive.
 */
package com.fenmevik.remote.data.parser;

import com.fenmevik.remote.data.info.CountryInfo;

public class CountryInfoParser extends XmlResponseParser<CountryInfo> {
    @Override
    protected CountryInfo createResult() {
        return new CountryInfo();
    }

    @Override
    protected String getRootTag() {
        return "ROOT";
    }
}
