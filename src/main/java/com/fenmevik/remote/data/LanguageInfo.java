/*
 * Holds a numeric language id and an optional name, filled from a JSON object by fromJson.
 */
package com.fenmevik.remote.data;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class LanguageInfo {
    public int lcid;
    @Nullable
    public String name;

    /**
     * -1 marks an unknown id, the same fallback fromJson uses.
     */
    public LanguageInfo() {
        lcid = -1;
    }

    public static LanguageInfo fromJson(JSONObject json) {
        if (json == null)
            return null;

        LanguageInfo info = new LanguageInfo();

        info.lcid = json.optInt("lcid", -1);
        info.name = json.optString("name",null);

        return info;
    }
}
