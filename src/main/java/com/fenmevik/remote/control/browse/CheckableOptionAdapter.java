/*
 * Fills an option list in which position 0 is always a header row and every later position is a
 * checkable row. Checked state is kept apart from the items, keyed only by position in a
 * SparseBooleanArray. getView picks the header or checkable layout through getItemViewType, and
 * the two view types keep recycled rows from being reused for the wrong layout.
 */
package com.fenmevik.remote.control.browse;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.fenmevik.remote.R;

import java.util.ArrayList;

public class CheckableOptionAdapter extends ArrayAdapter<OptionItem> {
    /**
     * Holds only true entries, because setChecked deletes a position when it is unchecked. As a
     * result, size() equals the number of checked rows.
     */
    private SparseBooleanArray checkedItems;

    private LayoutInflater inflater;

    public CheckableOptionAdapter(Context context) {
        // The resource id is unused, since getView inflates its own layouts.
        super(context, -1);
        inflater = LayoutInflater.from(context);
        checkedItems = new SparseBooleanArray();
    }

    public int getCheckedCount() {
        return checkedItems.size();
    }

    /**
     * Returns positions in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    public ArrayList<Integer> getCheckedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for(int i=0; i<checkedItems.size(); ++i) {
            int key = checkedItems.keyAt(i);
            positions.add(key);
        }

        return positions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        OptionItem item = getItem(position);
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.header_option, parent, false);
            }

            TextView txtItem = convertView.findViewById(android.R.id.text1);
            txtItem.setText(item.text);
            // The header always shows the check icon, whatever the checked state.
            txtItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_lined_small, 0, 0, 0);
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_checkable_option, parent, false);
            }
            CheckedTextView txtItem = convertView.findViewById(android.R.id.text1);
            txtItem.setText(item.text);
            // Recycled views are reset from the map, and positions that are missing count as
            // unchecked.
            txtItem.setChecked(checkedItems.get(position, false));
        }

        return convertView;
    }

    public boolean isChecked(int position) {
        return checkedItems.get(position, false);
    }

    public void setChecked(int position, boolean checked) {
        if (checked) {
            checkedItems.put(position, checked);
        } else {
            checkedItems.delete(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
