/*
 * Callbacks for handling one XML element: its start with attributes, the lookup of a child's
 * handler, and its text.
 */
package com.fenmevik.remote.data;

import org.xml.sax.Attributes;

public interface XmlHandler {
	void onElementStart(String tag, Attributes attributes);

	XmlHandler onChildElement(String tag);

	void onText(String curTag, String text);
}
