package com.fenmevik.remote.common;

/**
 * A control screen that can be moved to one of its tabs.
 */
public interface ControlEventListener {
    void go(int index);
}
