package com.fenmevik.remote;

import java.util.ArrayList;

/**
 * Section header of the PC list: type 0 for recent PCs, 1 for PCs found. count is the number of PC
 * rows in the section; hiddenItems is non-null while the section is collapsed and holds its rows.
 */
public class ConnectionSectionItem implements ConnectionItem {
    public int type;
    public int titleRes;
    public int count;
    public ArrayList<ConnectionItem> hiddenItems;

    public ConnectionSectionItem(int type, int titleRes) {
        this.type = type;
        this.titleRes = titleRes;
    }

    @Override
    public int getType() {
        return type;
    }
}
