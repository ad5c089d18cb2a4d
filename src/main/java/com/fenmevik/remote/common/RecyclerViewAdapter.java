/*
 * Wraps a RecyclerView adapter around a list of items, with an optional header view above and
 * footer view below, each taking one extra row. getItemCount and getItemViewType count those rows.
 * onBindViewHolder and the click callbacks subtract the header row, so subclasses and listeners
 * always receive item indices. Subclasses only create and bind item holders; the adapter registers
 * itself on each item holder and forwards clicks to the listeners set here.
 */
package com.fenmevik.remote.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewAdapter<E, VH extends RecyclerViewHolder> extends RecyclerView.Adapter<VH>
        implements OnItemClickListener, OnItemLongClickListener {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_HEADER = 2;
    /**
     * The mutators below change only this list and never notify the RecyclerView, so callers must
     * call a notify method afterwards.
     */
    protected ArrayList<E> items = new ArrayList<>();
    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;
    protected View headerView = null;
    protected View footerView = null;

    public void add(E item) {
        items.add(item);
    }

    public void addAll(List<E> items) {
        if (this.items == null) this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    public void clear() {
        if (items != null) items.clear();
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public View getFooterView() {
        return footerView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public E getItem(int position) {
        return items.get(position);
    }

    @Deprecated
    @Override
    public int getItemCount() {
        // With a header, three items and a footer this returns 5: row 0 is the header, rows 1 to 3
        // are items, and row 4 is the footer.
        return (footerView == null ? 0 : 1) + (headerView == null ? 0 : 1) + (items == null ? 0 : items.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is tested first. With a header, a footer and no items, row 0 is the header
        // and row 1 the footer; with only a footer, row 0 is the footer.
        if (footerView != null && position == getItemCount() - 1) return VIEW_TYPE_FOOTER;
        if (headerView != null && position == 0) return VIEW_TYPE_HEADER;
        return VIEW_TYPE_ITEM;
    }

    /**
     * Returns a new list holding the same item references, so changing the returned list leaves
     * the adapter's list untouched.
     */
    public ArrayList<E> getItems() {
        ArrayList<E> copyItems = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            copyItems.add(getItem(i));
        }
        return copyItems;
    }

    public int indexOf(E item) {
        return items.indexOf(item);
    }

    @Override
    public void onItemClick(int position, View view) {
        // Holder positions count the header row, so with a header, row 1 becomes item 0 here.
        if (headerView != null) position--;
        if (clickListener != null) {
            clickListener.onItemClick(position, view);
        }
    }

    @Override
    public void onItemLongClick(int position, View item) {
        if (headerView != null) position--;
        if (longClickListener != null) {
            longClickListener.onItemLongClick(position, item);
        }
    }

    public E remove(int index) {
        return items.remove(index);
    }

    public void setFooterView(View v) {
        footerView = v;
    }

    public void setHeaderView(View v) {
        headerView = v;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void add(int index, E item) {
        items.add(index, item);
    }

    public abstract void onBindItemViewHolder(VH holder, int position);

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        int viewType = getItemViewType(position);
        // Header and footer rows show views that are already built, so only item rows reach the
        // subclass.
        if (viewType == VIEW_TYPE_FOOTER || viewType == VIEW_TYPE_HEADER) return;
        int adjustedPosition = headerView != null ? position - 1 : position;
        onBindItemViewHolder(holder, adjustedPosition);
    }

    public abstract VH onCreateItemViewHolder(ViewGroup group, int viewType);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH holder;
        if (viewType == VIEW_TYPE_FOOTER) {
            // Header and footer holders never get setListener, so taps on them are not forwarded
            // to any listener.
            holder = (VH) new HeaderFooterViewHolder(footerView);
        } else if (viewType == VIEW_TYPE_HEADER) {
            holder = (VH) new HeaderFooterViewHolder(headerView);
        } else {
            holder = onCreateItemViewHolder(parent, viewType);
            // Routes item taps through this adapter, so onItemClick can remove the header offset
            // before calling the outside listener.
            holder.setListener(this, this);
        }
        return holder;
    }

    public void remove(E item) {
        items.remove(item);
    }

    static class HeaderFooterViewHolder extends RecyclerViewHolder {
        HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }


}
