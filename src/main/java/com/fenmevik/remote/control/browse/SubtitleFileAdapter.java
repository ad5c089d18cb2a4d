/*
 * Binds rows of a subtitle file picker, each a single text view whose left drawable marks the item
 * as a file, parent link, drive or folder. Parent-link rows show a path instead of the item name.
 * setPathInfo supplies the directory used for that path; without it, the path is built from the
 * item's own root and relative path.
 */
package com.fenmevik.remote.control.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.ClickableViewHolder;
import com.fenmevik.remote.common.HeaderFooterAdapter;
import com.fenmevik.remote.common.util.StringUtils;

public class SubtitleFileAdapter extends HeaderFooterAdapter
{
    private LayoutInflater inflater;

    /**
     * The current directory, used only for the parent-link row; it is null until setPathInfo is
     * called.
     */
    private Directory pathInfo;

    public SubtitleFileAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ClickableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindItemViewHolder(ClickableViewHolder holder, int position) {
        bindItem((NameViewHolder)holder, position);
    }

    /**
     * Does not rebind, so the new path only shows on rows bound afterwards.
     */
    public void setPathInfo(Directory dir) {
        pathInfo = dir;
    }

    public void bindItem(NameViewHolder holder, int position) {
        FileItem item = (FileItem) getItem(position);
        int itemType = item.type;

        // Set for every type first; the parent-link branch may overwrite it below.
        holder.nameView.setText(item.getDisplayName());
        if (itemType == 3) { // file
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_subtitle_light, 0, 0,0);
        } else if (itemType == 0) { // up to parent folder
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_up_light, 0, 0,0);
            if (pathInfo != null) {
                String path = pathInfo.relativePath;
                String rootName = Directory.getRootDisplayName(pathInfo.rootPath);
                if (rootName != null) {
                    // With root name R and relative path /a, the label becomes R/a; a null root
                    // name leaves just the relative path.
                    path = rootName + pathInfo.relativePath;
                }
                // A blank path falls back to the item's own name.
                if (StringUtils.isBlank(path)) {
                    holder.nameView.setText(item.name);
                } else {
                    holder.nameView.setText(path);
                }
            } else {
                // This branch has no blank check, so an empty relative path with a null root name
                // gives an empty label.
                String path = item.relativePath;
                String rootName = Directory.getRootDisplayName(item.root);
                if (rootName != null) {
                    path = rootName + item.relativePath;
                }
                holder.nameView.setText(path);
            }
        } else if (itemType == 1) { // drive
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_drive_light, 0, 0,0);
        } else {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_light, 0, 0,0);
        }
    }

    public NameViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_file_subtitle, parent, false);
        return new NameViewHolder(view);
    }

}
