/*
 * Binds snapshot files into a grid of square thumbnails and tracks which positions are checked
 * while edit mode is on. Each bound cell takes its size from the grid's width and span count, and
 * shows its check box and selected frame only in edit mode. Checks live in a SparseBooleanArray
 * that holds only true entries, so its size() is the number of checked items. Every removal path
 * shifts the checks past the removed position before the base adapter removes the item.
 */
package com.fenmevik.remote.control.snapshot;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.ClickableViewHolder;
import com.fenmevik.remote.common.HeaderFooterAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of snapshot items behind a header. Checked state is keyed by position in a
 * SparseBooleanArray, and removing an item moves the keys after it down by one.
 */
public class SnapshotAdapter extends HeaderFooterAdapter {
    private Context context;
    private LayoutInflater inflater;
    private GridLayoutManager gridLayoutManager;

    /**
     * Keyed by item position; a missing key means unchecked, and false is never stored.
     */
    private SparseBooleanArray checkedPositions = new SparseBooleanArray();
    private boolean editMode = false;

    public SnapshotAdapter(Context context, GridLayoutManager gridLayoutManager) {
        this.context = context;
        this.gridLayoutManager = gridLayoutManager;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ClickableViewHolder createItemViewHolder(ViewGroup parent, int pos) {
        return createSnapshotViewHolder(parent, pos);
    }

    @Override
    public void bindItemViewHolder(ClickableViewHolder holder, int pos) {
        bindSnapshot((SnapshotViewHolder) holder, pos);
    }

    public SnapshotViewHolder createSnapshotViewHolder(ViewGroup parent, int pos) {
        View view = inflater.inflate(R.layout.item_snapshot, parent, false);
        return new SnapshotViewHolder(view);
    }

    public void bindSnapshot(SnapshotViewHolder holder, int pos) {
        SnapshotItem item = (SnapshotItem) getItem(pos);
        // A null item leaves the holder showing whatever it was last bound to.
        if (item != null) {
            // square thumbnails sized to one grid column
            int size = gridLayoutManager.getWidth() / gridLayoutManager.getSpanCount();
            // With a 1080-pixel-wide grid and 3 spans, each cell is 360 by 360, and Picasso
            // center-crops the file to that size.
            int width = size;
            int height = size;

            Picasso.with(context)
                    .load(new File(item.path))
                    .resize(width, height)
                    .centerCrop()
                    .into(holder.thumbnail);

            ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;

            holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode) {
                // Positions never checked read as false through the default argument.
                boolean checked = checkedPositions.get(pos, false);
                holder.checkBox.setChecked(checked);
                holder.imageFrame.setSelected(checked);
            } else {
                // A reused holder may still carry a selected frame from an earlier binding, so it
                // is cleared outside edit mode.
                holder.imageFrame.setSelected(false);
            }
        }
    }

    public void checkItem(int pos) {
        checkedPositions.put(pos, true);
    }

    public void setEditMode(boolean edit) {
        editMode = edit;
        if (!edit) {
            // Leaving edit mode drops every check, so the next edit session starts with none.
            checkedPositions.clear();
        }
    }

    public int getCheckedCount() {
        return checkedPositions.size();
    }

    public void toggleItem(int pos) {
        boolean checked = checkedPositions.get(pos, false);
        if (checked) {
            // Deleting rather than storing false keeps size() equal to the number of checked
            // items.
            checkedPositions.delete(pos);
        } else {
            checkedPositions.put(pos, true);
        }
    }

    public SnapshotItem removeItemAt(int pos) {
        dropCheck(pos);
        return (SnapshotItem) super.removeItem(pos);
    }

    /**
     * The check is removed at the item's current position, and keys after it are renumbered.
     */
    public void removeItem(SnapshotItem item) {
        // The position is looked up before the base removal, while the item is still in the list.
        int pos = indexOfItem(item);
        dropCheck(pos);
        super.removeItem(item);
    }

    /**
     * Checks follow their items when one is removed; a missing item (-1) changes nothing.
     */
    private void dropCheck(int pos) {
        if (pos < 0) return;
        // A new array is built instead of rewriting keys in place, because renumbering while
        // walking by index would move entries under the loop. For checks at 1, 3 and 5, removing
        // position 3 leaves checks at 1 and 4.
        SparseBooleanArray moved = new SparseBooleanArray();
        for (int i = 0; i < checkedPositions.size(); i++) {
            int key = checkedPositions.keyAt(i);
            if (key < pos) {
                moved.put(key, true);
            } else if (key > pos) {
                moved.put(key - 1, true);
            }
        }
        checkedPositions = moved;
    }

    public ArrayList<SnapshotItem> getCheckedItems() {
        ArrayList<SnapshotItem> items = new ArrayList<>();
        for (int i = 0; i < checkedPositions.size(); i++) {
            // SparseBooleanArray returns keys in ascending order, so items come out in position
            // order.
            int pos = checkedPositions.keyAt(i);
            if(checkedPositions.get(pos, false)) {
                items.add((SnapshotItem) getItem(pos));
            }
        }

        return items;
    }

    public int[] getCheckedPositions() {
        int[] positions = new int[getCheckedCount()];
        for (int i = 0; i < checkedPositions.size(); i++) {
            int pos = checkedPositions.keyAt(i);
            if(checkedPositions.get(pos, false)) {
                // Slot i matches entry i because every stored entry is true, and the result is
                // sorted ascending.
                positions[i] = pos;
            }
        }

        return positions;
    }

    @Override
    public Object removeItem(int pos) {
        // Removals by position from the base class go through removeItemAt, so the checks stay
        // aligned with the items.
        return removeItemAt(pos);
    }

    @Override
    public void removeItem(Object item) {
        // Removal by object casts to SnapshotItem and takes the same check-shifting path.
        removeItem((SnapshotItem) item);
    }
}
