/*
 * Builds a locale id and name pair from JSON; a null object yields null, a missing lcid gives -1
 * and a missing name gives null.
 */
package com.fenmevik.remote.data;

import org.json.JSONObject;

public class LocaleInfo {
    public int lcid = -1;
    public String name;

    public static LocaleInfo fromJson(JSONObject json) {
        LocaleInfo locale = null;
        if (json != null) {
            locale = new LocaleInfo();
            locale.lcid = json.optInt("lcid", -1);
            locale.name = json.optString("name", null);
        }
        return locale;
    }
}
