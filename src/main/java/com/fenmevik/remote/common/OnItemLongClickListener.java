/*
 * Receives a long press on a list row with its position and view.
 */
package com.fenmevik.remote.common;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(int position, View view);
}
