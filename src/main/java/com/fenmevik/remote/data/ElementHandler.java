/*
 * Callbacks for element-wise XML parsing; childElement returns the handler used for a nested
 * element.
 */
package com.fenmevik.remote.data;

import org.xml.sax.Attributes;

public interface ElementHandler {
    void onElementStart(String name, Attributes attributes);
    void onElementEnd(String name, String value);
    ElementHandler childElement(String name);
}
