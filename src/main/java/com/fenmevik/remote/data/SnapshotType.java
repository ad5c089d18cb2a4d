/*
 * Names three snapshot kinds; the constants carry no data of their own.
 */
package com.fenmevik.remote.data;

public enum SnapshotType {
    SNAPSHOT,
    PLAYLIST,
    ALBUMNART
}
