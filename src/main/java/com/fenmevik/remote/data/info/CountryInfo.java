/*
 * Collects the text of a country element under the parser's root into one field, acting as its own
 * handler for that child.
 */
package com.fenmevik.remote.data.info;

import com.fenmevik.remote.data.XmlHandler;

import org.xml.sax.Attributes;

public class CountryInfo implements XmlHandler {
    /*
<ROOT>
     <country></country>
</ROOT>
*/
    public String country;

    public CountryInfo() {

    }

    @Override
    public XmlHandler onChildElement(String tag) {
        if (tag.equals("country")) {
            return this;
        }
        return null;
    }

    @Override
    public void onElementStart(String tag, Attributes attrs) {

    }

    /**
     * Text of any other tag, including the root's, is ignored.
     */
    @Override
    public void onText(String tag, String text) {
        if (tag.equals("country")) {
            country = text;
        }
    }
}
