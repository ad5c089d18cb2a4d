package com.fenmevik.remote;

/**
 * A row of the PC list. getType tells variants of one class apart; ConnectionListAdapter uses it
 * for ConnectionEmptyItem.
 */
public interface ConnectionItem {
    int getType();
}
