package com.fenmevik.remote.control.browse;

/**
 * Label of one row in CheckableOptionAdapter.
 */
public class OptionItem {
    public String text;

    public OptionItem(String s, int i) {
        text = s;
    }
}
