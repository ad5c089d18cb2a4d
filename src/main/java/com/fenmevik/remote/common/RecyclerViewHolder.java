/*
 * Listens for taps and long presses on the holder's root view and reports each one, with the
 * holder's adapter position, to listeners that RecyclerViewAdapter installs through setListener.
 */
package com.fenmevik.remote.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public RecyclerViewHolder(View v) {
        super(v);
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This is the raw adapter position with the header row included; RecyclerViewAdapter
        // removes the offset.
        int position = getAdapterPosition();
        if (clickListener != null) {
            clickListener.onItemClick(position, v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getAdapterPosition();
        if (longClickListener != null) {
            longClickListener.onItemLongClick(position, v);
            // Consumes the long press only when a listener exists; returning false otherwise lets
            // the view handle it as usual.
            return true;
        }
        return false;
    }

    void setListener(OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }
}
