/*
 * Keeps the row's txt_name TextView so SubtitleFileAdapter can set the name and icon on it without
 * looking it up again.
 */
package com.fenmevik.remote.control.browse;

import android.view.View;
import android.widget.TextView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.ClickableViewHolder;

public class NameViewHolder extends ClickableViewHolder {

    public TextView nameView;

    public NameViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.txt_name);
    }
}
