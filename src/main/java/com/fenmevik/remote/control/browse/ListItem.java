/*
 * A plain pair of a display label and an integer type code.
 */
package com.fenmevik.remote.control.browse;

public class ListItem {
    public String label;
    public int type;

    public ListItem(String label, int type) {
        this.label = label;
        this.type = type;
    }
}
