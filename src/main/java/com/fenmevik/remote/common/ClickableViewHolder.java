/*
 * Passes taps and long presses on a RecyclerView row to listeners, along with the row's adapter
 * position. The constructor registers the holder on its item view. setListeners supplies the
 * targets later, and until it runs both handlers do nothing.
 */
package com.fenmevik.remote.common;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

public class ClickableViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public ClickableViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    void setListeners(OnItemClickListener itemClickListener,
                      OnItemLongClickListener itemLongClickListener) {
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION when the holder is not bound, and
        // that value is passed on unchanged.
        int position = getAdapterPosition();
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, v);
        }
    }

    @Override public boolean onLongClick(View v) {
        int position = getAdapterPosition();
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(position, v);
            // Returning true marks the long press as handled, so Android does not also fire a
            // click when the finger lifts.
            return true;
        }
        return false;
    }
}
