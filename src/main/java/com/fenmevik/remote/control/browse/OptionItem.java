/*
 * Holds the display text of one CheckableOptionAdapter row.
 */
package com.fenmevik.remote.control.browse;

public class OptionItem {
    public String text;

    public OptionItem(String text, int index) {
        this.text = text;
    }
}
