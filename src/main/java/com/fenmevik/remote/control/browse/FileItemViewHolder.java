/*
 * Caches the views of one file-list row: name text, checkbox, icon and add-to-playlist button.
 */
package com.fenmevik.remote.control.browse;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.RecyclerViewHolder;

public class FileItemViewHolder extends RecyclerViewHolder {
  public TextView txtName;
  public CheckBox checkBox;
  public ImageView icon;
  public View btnAddPlaylist;

  /**
   * Passing this to setOnClickListener requires RecyclerViewHolder to implement
   * View.OnClickListener, so clicks on either control reach that base handler.
   */
  public FileItemViewHolder(View itemView) {
    super(itemView);
    // The checkbox and playlist button both use this holder as their click listener.
    this.checkBox = itemView.findViewById(R.id.checkbox);
    this.checkBox.setOnClickListener(this);
    this.icon = itemView.findViewById(R.id.icon);
    this.txtName = itemView.findViewById(R.id.txtName);
    this.btnAddPlaylist = itemView.findViewById(R.id.btnAddPlaylist);
    this.btnAddPlaylist.setOnClickListener(this);
  }
}
