/*
 * Holds the name TextView of one item_subtitle row, which SubtitleListAdapter fills with a label
 * and a compound-drawable icon.
 */
package com.fenmevik.remote.control.browse;

import android.view.View;
import android.widget.TextView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.RecyclerViewHolder;

public class SubtitleItemViewHolder extends RecyclerViewHolder {
    public TextView txtName;

    public SubtitleItemViewHolder(View view) {
        super(view);
        txtName  = view.findViewById(R.id.file_name);
    }
}
