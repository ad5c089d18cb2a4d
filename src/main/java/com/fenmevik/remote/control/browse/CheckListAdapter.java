/*
 * Backs a dialog list whose first row is a plain entry with a plus icon and whose later rows are
 * checkable entries showing their ListItem label. Check state is kept in the adapter, keyed by row
 * position, not in the recycled views. getView reads it whenever a checkable row is bound, and
 * callers change it with setChecked and read it back as positions or a count.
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

public class CheckListAdapter extends ArrayAdapter<ListItem> {

    private LayoutInflater inflater;
    /**
     * Holds only true entries, because setChecked deletes on false, so its size is the checked
     * count and its keys are exactly the checked positions.
     */
    private SparseBooleanArray checkedStates;

    public CheckListAdapter(Context context) {
        // The resource id -1 is never used, because getView inflates its own layouts.
        super(context, -1);
        inflater = LayoutInflater.from(context);
        checkedStates = new SparseBooleanArray();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so checking rows 3 and then 1 returns [1, 3].
     */
    public ArrayList<Integer> getCheckedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i=0; i<checkedStates.size(); i++) {
            positions.add(checkedStates.keyAt(i));
        }
        return positions;
    }

    public void setChecked(int position, boolean value) {
        if (value) {
            checkedStates.put(position, true);
        } else {
            checkedStates.delete(position);
        }
    }

    public boolean isChecked(int position) {
        return checkedStates.get(position, false);
    }

    public int getCheckedCount() {
        return checkedStates.size();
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
    public View getView(int position, View view, ViewGroup parent) {
        ListItem item = getItem(position);
        if (getItemViewType(position) == 0) {
            if (view == null) {
                view = inflater.inflate(R.layout.dlg_item, parent, false);
            }
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(item.label);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plus, 0,0, 0);
            return view;
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.dlg_item_check, parent, false);
            }

            CheckedTextView textView = view.findViewById(android.R.id.text1);
            textView.setText(item.label);
            textView.setChecked(checkedStates.get(position, false));
            return view;
        }
    }

    /**
     * Must match the two values getItemViewType returns, so that a recycled view is only handed
     * back to a row with the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
