/*
 * Binds snapshots to square grid cells and tracks which positions are checked in edit mode. Checks
 * live in a SparseBooleanArray keyed by position that holds only true entries: unchecking deletes
 * the key, so the array's size is the checked count. Leaving edit mode clears the checks. Removing
 * an item shifts the checks after it so they stay with their items.
 */
package com.fenmevik.remote.control.snapshot;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.RecyclerViewAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SnapshotListAdapter extends RecyclerViewAdapter<Snapshot, SnapshotViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private GridLayoutManager layoutManager;

    private boolean isEditMode = false;
    private SparseBooleanArray checkedItemPositions = new SparseBooleanArray();

    public SnapshotListAdapter(Context context, GridLayoutManager lm) {
        this.context = context;
        this.layoutManager = lm;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Every stored value is true, so the i-th key fills the i-th slot and the array has no gaps;
     * onSaveInstanceState stores this array.
     */
    public int[] getCheckItemPositions() {
        int[] items = new int[getCheckedItemCount()];
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            int pos = checkedItemPositions.keyAt(i);
            boolean checked = checkedItemPositions.get(pos, false);
            if (checked) items[i] = pos;
        }
        return items;
    }

    public int getCheckedItemCount() {
        return checkedItemPositions.size();
    }

    /**
     * Items come out in ascending position order, which is the key order of SparseBooleanArray.
     */
    public ArrayList<Snapshot> getCheckedItems() {
        ArrayList<Snapshot> items = new ArrayList<>();
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            int pos = checkedItemPositions.keyAt(i);
            boolean checked = checkedItemPositions.get(pos, false);
            if (checked) items.add(getItem(pos));
        }
        return items;
    }

    public void setCheckedItemPosition(int pos) {
        checkedItemPositions.put(pos, true);
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
        if (!isEditMode) {
            checkedItemPositions.clear();
        }
    }

    public void toggleCheckedItemPosition(int pos) {
        boolean checked = checkedItemPositions.get(pos, false);
        if (checked) {
            checkedItemPositions.delete(pos);
        } else {
            checkedItemPositions.put(pos, true);
        }
    }

    @Override
    public SnapshotViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_snapshot, parent, false);
        return new SnapshotViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(SnapshotViewHolder holder, int position) {
        Snapshot item = getItem(position);
        if (item == null) return;

        // Each cell is the grid width split evenly, e.g. 1080 px over 3 columns gives 360 px. The
        // image is loaded, resized and center-cropped to that square, and its view is sized to
        // match.
        int size = (layoutManager.getWidth() / layoutManager.getSpanCount());
        Picasso.with(context)
                .load(new File(item.path))
                .resize(size, size)
                .centerCrop()
                .into(holder.imgSnapshot);

        ViewGroup.LayoutParams lp = holder.imgSnapshot.getLayoutParams();
        lp.width = lp.height = size;

        // Outside edit mode the checkbox is hidden and the foreground unselected, so recycled
        // views show no leftover selection.
        holder.checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        if (isEditMode) {
            holder.checkBox.setChecked(checkedItemPositions.get(position, false));
            holder.imgFg.setSelected(checkedItemPositions.get(position, false));
        } else {
            holder.imgFg.setSelected(false);
        }
    }

    @Override
    public Snapshot remove(int position) {
        // Removing drops this position's check and moves the checks after it down by one.
        removeCheck(position);
        return super.remove(position);
    }

    @Override
    public void remove(Snapshot object) {
        // indexOf gives -1 for an item not in the list, which removeCheck ignores. The checks are
        // shifted before the superclass removes the item.
        int pos = indexOf(object);
        removeCheck(pos);
        super.remove(object);
    }

    /**
     * Checks follow their items: each check after the removed position moves down by one. An
     * item not in the list (position -1) changes nothing.
     */
    private void removeCheck(int position) {
        if (position < 0) return;
        SparseBooleanArray shifted = new SparseBooleanArray();
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            int pos = checkedItemPositions.keyAt(i);
            // Example: checks at 1, 3 and 5, with position 3 removed, become 1 and 4.
            if (pos != position) shifted.put(pos > position ? pos - 1 : pos, true);
        }
        checkedItemPositions = shifted;
    }
}
