/*
 * Maps each app key string to an enum constant and a string resource id.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.R;

public enum GomApp {
    GOM_PLAYER("gomplayer",R.string.gomplayer),
    GOM_AUDIO("gomaudio",R.string.gomaudio),
    /**
     * Holds -1 rather than a resource id, so getResId callers must check the value before looking
     * it up.
     */
    GOM_REMOTE("gomremote", -1);

    String key;
    int resId;

    private GomApp(String key,int resId) {
        this.key = key;
        this.resId = resId;
    }

    public String getKey() {
        return key;
    }

    public int getResId() {
        return resId;
    }

    public static GomApp fromKey(String key) {
        // Unmatched keys, including null, fall back to GOM_PLAYER rather than null.
        GomApp value = GOM_PLAYER;
        for (GomApp each : values()) {
            if (each.key.equals(key)) {
                value = each;
                break;
            }
        }
        return value;
    }
}
