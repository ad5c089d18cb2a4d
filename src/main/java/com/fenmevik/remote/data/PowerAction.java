/*
 * Lists the power actions and maps their exact lowercase strings back to constants.
 */
package com.fenmevik.remote.data;

public enum PowerAction {
    POWER_OFF("poweroff"),
    SLEEP("sleep"),
    REBOOT("reboot");

    PowerAction(String value) {
    }

    /**
     * Matching is case-sensitive, and any other string gives null.
     */
    public static PowerAction fromValue(String value) {
        if (value.equals("poweroff"))
            return POWER_OFF;
        else if (value.equals("sleep"))
            return SLEEP;
        else if (value.equals("reboot"))
            return REBOOT;
        else
            return null;
    }
}
