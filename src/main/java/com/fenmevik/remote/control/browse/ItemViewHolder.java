/*
 * Holds the views of one browse list row, looked up once by id, and registers itself as the click
 * listener for the row's checkbox and add button.
 */
package com.fenmevik.remote.control.browse;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.ClickableViewHolder;

public class ItemViewHolder extends ClickableViewHolder {

	public ImageView icon;
	public TextView nameText;
	public View addButton;
	public CheckBox checkBox;

	public ItemViewHolder(View itemView) {
		super(itemView);

		// The row layout must contain these ids, or setOnClickListener throws on the missing view.
		checkBox = itemView.findViewById(R.id.checkbox);
		checkBox.setOnClickListener(this);

		icon = itemView.findViewById(R.id.icon);
		nameText = itemView.findViewById(R.id.txt_name);
		addButton = itemView.findViewById(R.id.btn_add_playlist);
		addButton.setOnClickListener(this);
	}
}
