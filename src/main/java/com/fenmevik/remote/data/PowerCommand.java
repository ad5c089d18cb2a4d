/*
 * Power actions with their command strings; fromName matches the exact lowercase name and returns
 * null for anything else.
 */
package com.fenmevik.remote.data;

public enum PowerCommand {
    POWER_OFF("poweroff"),
    SLEEP("sleep"),
    REBOOT("reboot");

    String command;

    private PowerCommand(String command) {
        this.command = command;
    }

    /**
     * Matching is case-sensitive, and name must not be null since equals is called on it.
     */
    public static PowerCommand fromName(String name) {
        if (name.equals("poweroff")) return POWER_OFF;
        else if (name.equals("sleep")) return SLEEP;
        else if (name.equals("reboot")) return REBOOT;

        return null;
    }
}
