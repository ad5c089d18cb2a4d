/*
 * Binds file-browser rows in a header/footer list, choosing the icon, add button and checkbox for
 * each item from its type and from select mode. Selection is a position-keyed map owned by the
 * adapter. toggleSelection and selectAllFiles write it, bindItem reads it, and getSelectedItems or
 * getSelectedPositions turn it back into data. The string given at construction only picks the
 * file icon; values other than video or audio leave the icon as it was.
 */
package com.fenmevik.remote.control.browse;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.ClickableViewHolder;
import com.fenmevik.remote.common.HeaderFooterAdapter;

import java.util.ArrayList;

public class FileAdapter extends HeaderFooterAdapter
{
    private boolean selectMode = false;

    private LayoutInflater inflater;
    private String type;
    /**
     * False entries stay stored after a toggle, so readers must test the value, not just the key.
     */
    private SparseBooleanArray checkedStates;

    public FileAdapter(Context context, String type) {
        inflater = LayoutInflater.from(context);
        this.type = type;
        checkedStates = new SparseBooleanArray();
    }

    @Override
    public ClickableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createFileHolder(parent, viewType);
    }

    @Override
    public void onBindItemViewHolder(ClickableViewHolder holder, int position)
    {
        bindItem((ItemViewHolder)holder, position);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        FileItem item = (FileItem) getItem(position);
        holder.nameText.setText(item.getDisplayName());
        if (item.type == 3) { // file
            if ("video".equals(type)) {
                holder.icon.setImageResource(R.drawable.ic_video);
            } else if ("audio".equals(type)) {
                holder.icon.setImageResource(R.drawable.ic_audio);
            }
            holder.addButton.setVisibility(View.VISIBLE);
            // Folders get INVISIBLE in select mode, which keeps the checkbox's space. Outside
            // select mode both kinds use GONE.
            holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);

        } else { // folder
            holder.icon.setImageResource(R.drawable.ic_folder);
            holder.addButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(selectMode ? View.INVISIBLE : View.GONE);
        }

        boolean checked = checkedStates.get(position);
        holder.checkBox.setChecked(checked);

        // Runs after the branches above and overrides their addButton choice, so no row shows the
        // add button in select mode.
        if (selectMode) {
            holder.addButton.setVisibility(View.GONE);
        } else {
            if (item.type == 3) {
                holder.addButton.setVisibility(View.VISIBLE);
            } else {
                holder.addButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Only stores the flag, so rows already bound keep their old look until they are rebound; the
     * caller must refresh the list.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }


    public ItemViewHolder createFileHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_file, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        // These are only initial values; bindItem sets both views again for every item.
        holder.checkBox.setVisibility(selectMode ? View.INVISIBLE : View.GONE);
        holder.addButton.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        return holder;
    }

    public void toggleSelection(int position) {
        // A missing position counts as unchecked, so the first toggle stores true and the second
        // stores false.
        Boolean checked = checkedStates.get(position, false);
        checkedStates.put(position, !checked);
    }

    /**
     * Checks every type-3 row and leaves folders and earlier selections alone; for example, types
     * [3, 2, 3] mark positions 0 and 2.
     */
    public void selectAllFiles() {
        for (int i=0; i<getDataCount(); i++) {
            FileItem item = (FileItem) getItem(i);
            if (item.type == 3) {
                checkedStates.put(i, true);
            }
        }
    }

    public void clearSelection() {
        checkedStates.clear();
    }

    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> items = new ArrayList<>();

        // Keys iterate in ascending order, so items come back in list order, and false entries
        // left by toggling are skipped.
        int size = checkedStates.size();
        for (int i=0; i<size; i++) {
            int pos = checkedStates.keyAt(i);
            boolean checked = checkedStates.get(pos);
            if (checked) {
                items.add((FileItem) getItem(pos));
            }
        }
        return items;
    }

    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        int size = checkedStates.size();
        for (int i=0; i<size; i++) {
            int pos = checkedStates.keyAt(i);
            boolean checked = checkedStates.get(pos);
            if (checked) {
                positions.add(pos);
            }
        }
        return positions;
    }

}
