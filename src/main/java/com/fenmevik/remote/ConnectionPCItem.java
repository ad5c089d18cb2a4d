package com.fenmevik.remote;

import com.fenmevik.remote.data.PCItem;

/**
 * A PC row. source is 0 for a recent PC, 1 for a PC found on the network; only online rows
 * connect on a tap.
 */
public class ConnectionPCItem implements ConnectionItem {
    public int source;
    public PCItem pcItem;
    public boolean online;

    public ConnectionPCItem(int source, PCItem pcItem) {
        this.source = source;
        this.pcItem = pcItem;
    }

    @Override
    public int getType() {
        return source;
    }
}
