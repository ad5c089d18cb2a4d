package com.fenmevik.remote;

/**
 * Placeholder row of an empty section: type 0 for recent PCs, 1 for PCs found.
 */
public class ConnectionEmptyItem implements ConnectionItem {
    public int type;
    public int text;

    public ConnectionEmptyItem(int type, int text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public int getType() {
        return type;
    }
}
