package com.fenmevik.remote.common;

/**
 * Lets the current tab consume the back key; true means it was handled.
 */
public interface BackHandler {
    boolean back();
}
