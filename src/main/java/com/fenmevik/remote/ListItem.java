package com.fenmevik.remote;

import android.os.Parcelable;

/**
 * getType tells variants of one class apart; PcAdapter uses it for EmptyListItem.
 */
public interface ListItem extends Parcelable {
    int getType();
}
