/*
 * Finds a snapshot item's image, check box and img_fg view once per item view, and sends check box
 * clicks to this holder's click handling from RecyclerViewHolder.
 */
package com.fenmevik.remote.control.snapshot;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.RecyclerViewHolder;

public class SnapshotViewHolder extends RecyclerViewHolder {
	public ImageView imgSnapshot;
	public CheckBox checkBox;
	public View imgFg;

	public SnapshotViewHolder(View view) {
		super(view);
		this.imgFg = view.findViewById(R.id.img_fg);
		this.imgSnapshot = view.findViewById(R.id.img_item);
		this.checkBox = view.findViewById(R.id.check_box);
		this.checkBox.setOnClickListener(this);
	}

}
