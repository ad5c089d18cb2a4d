/*
 * Lists FileItems for choosing a subtitle. Each row gets a compound-drawable icon chosen by type.
 * The type-0 row shows a path label instead of its name, prefixed with the root alias from
 * FileDirectory.getRootTitle. setCurrentDirectory decides whether that label describes the
 * directory being shown or the row's own target.
 */
package com.fenmevik.remote.control.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.RecyclerViewAdapter;
import com.fenmevik.remote.common.util.StringUtils;

public class SubtitleListAdapter extends RecyclerViewAdapter<FileItem, SubtitleItemViewHolder> {
    private LayoutInflater inflater;

    private FileDirectory currentDir;

    public SubtitleListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setCurrentDirectory(FileDirectory dir) {
        this.currentDir = dir;
    }

    @Override
    public void onBindItemViewHolder(SubtitleItemViewHolder holder, int position) {
        FileItem item = getItem(position);

        holder.txtName.setText(item.getDisplayName());
        if (item.type == 3) {
            holder.txtName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_small, 0, 0, 0);
        } else if (item.type == 0) {
            holder.txtName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_upper_small, 0, 0, 0);
            // Example: if getRootTitle returns "A" and naviPath is "/x", the label is "A/x". With
            // no alias and an empty path, the row falls back to its fileName.
            if (currentDir != null) {
                String dispPath = currentDir.naviPath;
                String rootAlias = FileDirectory.getRootTitle(currentDir.naviRoot);
                if (rootAlias != null) {
                    dispPath = rootAlias + currentDir.naviPath;
                }
                if (StringUtils.isEmpty(dispPath)) {
                    holder.txtName.setText(item.fileName);
                } else {
                    holder.txtName.setText(dispPath);
                }
            } else {
                // Without a current directory, the label is the row's target path, which can be
                // empty because there is no fallback to fileName.
                String dispPath = item.remotePath;
                String rootAlias = FileDirectory.getRootTitle(item.root);
                if (rootAlias != null) {
                    dispPath = rootAlias + item.remotePath;
                }
                holder.txtName.setText(dispPath);
            }
        } else if (item.type == 1) {
            holder.txtName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_small, 0, 0, 0);
        } else {
            holder.txtName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_search, 0, 0, 0);
        }
    }

    @Override
    public SubtitleItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_subtitle, parent, false);
        return new SubtitleItemViewHolder(view);
    }
}
