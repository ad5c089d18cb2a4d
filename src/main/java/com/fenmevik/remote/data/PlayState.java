/*
 * Playback states, each tied to a lowercase string that fromValue matches and getValue returns.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.common.util.StringUtils;

public enum PlayState {
    PLAY("play"),
    PAUSE("pause"),
    STOP("stop"),
    CLOSE("close");

    private String value;

    private PlayState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PlayState fromValue(String value) {
        PlayState state = null;
        // The input is lowered before comparing, so "Pause" gives PAUSE; blank or unknown strings
        // give null.
        if (!StringUtils.isBlank(value)) {
            String lowerValue = value.toLowerCase();
            for (PlayState each : values()) {
                if (each.value.equals(lowerValue)) {
                    state = each;
                    break;
                }
            }
        }
        return state;
    }
}
