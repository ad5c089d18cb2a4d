/*
 * Shows a list of items in a RecyclerView, with an optional header row at position 0 and an
 * optional footer row at the end. Data holders come from createItemViewHolder and are filled by
 * bindItemViewHolder. When a header is set, positions are shifted back by one both when binding
 * and when forwarding clicks, so subclasses and listeners see data indices. Header and footer rows
 * use FixedViewHolder, get no listeners and are never bound.
 */
package com.fenmevik.remote.common;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<E, VH extends ClickableViewHolder> extends
                                                                              RecyclerView.Adapter
        implements
        OnItemClickListener, OnItemLongClickListener {

    /**
     * Every data row reports view type 0, so createItemViewHolder always receives TYPE_NORMAL.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_HEADER = 2;

    protected OnItemClickListener itemClickListener;
    protected OnItemLongClickListener itemLongClickListener;
    /**
     * getDataCount, getItemCount, addItems and clearItems treat a null list as empty.
     */
    protected ArrayList<E> items;
    protected View mHeaderView = null;
    protected View mFooterView = null;

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItemViewHolder(VH holder, int position);

    public void setHeaderView(View headerView) { mHeaderView = headerView; }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * None of the item mutators notify the RecyclerView, so the displayed rows change only after a
     * notify call made elsewhere.
     */
    public void addItem(E e) {
        items.add(e);
    }

    public void addItem(int index, E e) {
        items.add(index, e);
    }

    public E getItem(int index) {
        return items.get(index);
    }

    public E removeItem(int index) {
        return items.remove(index);
    }

    public void removeItem(E e) {
        items.remove(e);
    }

    public int indexOfItem(E e) {
        return items.indexOf(e);
    }

    public void addItems(List<E> values) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(values);
    }

    /**
     * Builds a new list, so changes to the result do not alter the adapter's items.
     */
    public ArrayList<E> getItems() {
        ArrayList<E> result = new ArrayList<>();
        for(int i=0;i<getDataCount();i++){
            result.add(getItem(i));
        }
        return result;
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Holders report adapter positions. With a header, tapping position 2 gives the listener data
     * index 1. The footer comes after the data, so it needs no shift.
     */
    @Override public void onItemClick(int position, View view) {
        if (mHeaderView != null) position -= 1;
        if (itemClickListener != null) itemClickListener.onItemClick(position, view);
    }

    @Override public void onItemLongClick(int position, View view) {
        if (mHeaderView != null) position -= 1;
        if (itemLongClickListener != null) itemLongClickListener.onItemLongClick(position, view);
    }

    /**
     * @return the number of data items, without header and footer
     */
    public int getDataCount() {
        return items == null ? 0 : items.size();
    }

    public HeaderFooterAdapter() {
        this.items = new ArrayList<>();
    }

    /**
     * Counts header, footer and data rows together: a header, a footer and 3 items give 5.
     * getDataCount gives the data rows alone.
     */
    @Override @Deprecated public int getItemCount() {
        return (mFooterView == null ? 0 : 1) + (mHeaderView == null ? 0 : 1) + (items != null
                                                                                ? items.size()
                                                                                : 0);
    }

    /**
     * The footer check comes first. With a footer but no header and no items, the count is 1 and
     * position 0 is the footer.
     */
    @Override public int getItemViewType(int position) {
        if (mFooterView != null && position == getItemCount() - 1) return TYPE_FOOTER;
        if (mHeaderView != null && position == 0) return TYPE_HEADER;
        return TYPE_NORMAL;
    }

    /**
     * Bridges RecyclerView's untyped callback to the typed one with an unchecked cast.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((VH) holder, position);
    }

    public final void onBindViewHolder(VH holder, int position) {
        int itemType = getItemViewType(position);
        if (itemType == TYPE_FOOTER || itemType == TYPE_HEADER)
            return;
        // With a header, position 3 binds data index 2. Without one, positions and indices match.
        bindItemViewHolder(holder, mHeaderView != null ? position - 1 : position);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    /**
     * Header and footer holders never get setListeners, so taps on them reach no listener. Data
     * holders get this adapter as both listeners, so their clicks pass through the header offset
     * in onItemClick.
     */
    public final VH buildViewHolder(ViewGroup parent, int viewType) {
        ClickableViewHolder viewHolder;
        if (viewType == TYPE_FOOTER)
            viewHolder = new FixedViewHolder(mFooterView);
        else if (viewType == TYPE_HEADER)
            viewHolder = new FixedViewHolder(mHeaderView);
        else {
            viewHolder = createItemViewHolder(parent, viewType);
            viewHolder.setListeners(this, this);
        }
        return (VH) viewHolder;
    }

    /**
     * Wraps the header or footer view as is. onBindViewHolder skips these rows.
     */
    static class FixedViewHolder extends ClickableViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
