/*
 * Receives a tap on a list row with its position and view.
 */
package com.fenmevik.remote.common;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(int position, View view);
}
