/*
 * Maps playback commands to their lowercase wire strings and back.
 */
package com.fenmevik.remote.data;

import com.fenmevik.remote.common.util.StringUtils;

/**
 * A command for Playback.
 */
public enum PlaybackCommand {
    PLAY("play"),
    PAUSE("pause"),
    STOP("stop"),
    CLOSE("close");


    /**
     * Always lowercase, which fromValue relies on when it compares.
     */
    private String value;

    PlaybackCommand(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Lowercases the input before comparing, so "PLAY" resolves to PLAY; null, empty or unknown
     * strings give null.
     */
    public static PlaybackCommand fromValue(String value) {
        if (StringUtils.isEmpty(value))
            return null;

        String lowerValue = value.toLowerCase();
        for (PlaybackCommand command : PlaybackCommand.values()) {
            if (command.value.equals(lowerValue))
                return command;
        }
        return null;
    }
}
