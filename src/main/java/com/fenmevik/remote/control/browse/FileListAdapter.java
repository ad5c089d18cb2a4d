/*
 * Binds FileItems to file rows for BrowseController, with an icon chosen by entry type and by
 * fileType. setIsMultiSelectable switches to a mode where files show a checkbox and every row
 * hides the add-to-playlist button. Selections are stored by position in a SparseBooleanArray, so
 * they refer to whatever list the adapter holds at the time they are read.
 */
package com.fenmevik.remote.control.browse;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.RecyclerViewAdapter;

import java.util.ArrayList;

public class FileListAdapter extends RecyclerViewAdapter<FileItem, FileItemViewHolder> {
    private LayoutInflater inflater;

    private boolean       checkable;
    /**
     * Toggling a position off leaves a false entry in place, so the readers filter by value
     * instead of trusting size().
     */
    private SparseBooleanArray selectedItems;

    private String fileType;

    public FileListAdapter(Context context, String type) {
        checkable = false;
        inflater = LayoutInflater.from(context);
        fileType = type;

        selectedItems = new SparseBooleanArray();
    }

    public void deselectAll() {
        selectedItems.clear();
    }

    /**
     * Returns positions in ascending key order and skips entries that were toggled off.
     */
    public ArrayList<Integer> getSelectedItemPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        int size = selectedItems.size();
        for (int i=0; i<size; ++i) {
            int key = selectedItems.keyAt(i);
            if (selectedItems.get(key)) { positions.add(key); }
        }
        return positions;
    }

    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> items = new ArrayList<>();
        int size = selectedItems.size();
        for (int i=0; i<size; ++i) {
            int key = selectedItems.keyAt(i);
            if (selectedItems.get(key)) {
                items.add(getItem(key));
            }
        }
        return items;
    }

    /**
     * Selects only file entries, leaving folders and ".." rows unselected. Selections that already
     * exist are kept.
     */
    public void selectAll() {
        for(int i=0; i<getCount(); ++i) {
            // type 3: a file entry
            if(getItem(i).type == 3)
                selectedItems.put(i, true);
        }
    }

    public void setIsMultiSelectable(boolean selectable) {
        checkable = selectable;
    }

    public void toggleSelectedItemPosition(int position) {
        // The first toggle of a position stores true, and the next one stores false.
        Boolean selected = selectedItems.get(position, false);
        selectedItems.put(position, !selected);
    }

    @Override
    public void onBindItemViewHolder(FileItemViewHolder holder, int position) {
        FileItem item = getItem(position);

        holder.txtName.setText(item.getDisplayName());
        if (item.type == 3) {
            // A fileType other than "video" or "audio" sets no icon here.
            if ("video".equals(fileType)) {
                holder.icon.setImageResource(R.drawable.ic_video);
            } else if ("audio".equals(fileType)) {
                holder.icon.setImageResource(R.drawable.ic_audio);
            }
            holder.btnAddPlaylist.setVisibility(View.VISIBLE);
            // In multi-select mode, folders get INVISIBLE rather than GONE so that the box keeps
            // its space and names line up with file rows.
            holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        } else {
            holder.icon.setImageResource(R.drawable.ic_folder);
            holder.btnAddPlaylist.setVisibility(View.GONE);
            holder.checkBox.setVisibility(checkable ? View.INVISIBLE : View.GONE);
        }

        boolean selected = selectedItems.get(position);
        holder.checkBox.setChecked(selected);

        // Overrides the button visibility set above. In multi-select mode the button is hidden for
        // every row; otherwise it is shown only for files.
        if (checkable) {
            holder.btnAddPlaylist.setVisibility(View.GONE);
        } else {
            if (item.type == 3) {
                holder.btnAddPlaylist.setVisibility(View.VISIBLE);
            } else {
                holder.btnAddPlaylist.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public FileItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_file, parent, false);
        FileItemViewHolder holder = new FileItemViewHolder(view);

        // Sets the initial visibility for the current mode, and onBindItemViewHolder sets it again
        // for each item.
        holder.checkBox.setVisibility(checkable ? View.INVISIBLE : View.GONE);
        holder.btnAddPlaylist.setVisibility(checkable ? View.GONE : View.VISIBLE);

        return holder;
    }
}
