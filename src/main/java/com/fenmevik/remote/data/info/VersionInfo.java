/*
 * Handles the children of a version response root, keeping the min_ver and close_ad texts as
 * strings.
 */
package com.fenmevik.remote.data.info;

import com.fenmevik.remote.data.XmlHandler;

import org.xml.sax.Attributes;

public class VersionInfo implements XmlHandler {
    public String minVer;
    public String closeAd;

    public VersionInfo() {

    }

    @Override
    public XmlHandler onChildElement(String tag) {
        // Returning this for the four tags routes their text to onText; any other tag gets null,
        // so its text is dropped.
        if (tag.equals("max_ver") || tag.equals("min_ver") || tag.equals("app_link") || tag.equals("close_ad"))
            return this;
        return null;
    }

    @Override
    public void onElementStart(String tag, Attributes attrs) {

    }

    @Override
    public void onText(String tag, String text) {
        // max_ver and app_link are accepted here, but their text is not kept.
        if (tag.equals("max_ver")) {

        } else if (tag.equals("min_ver")) {
            minVer = text;
        } else if (tag.equals("app_link")) {

        } else if (tag.equals("close_ad")) {
            closeAd = text;
        }
    }
}
