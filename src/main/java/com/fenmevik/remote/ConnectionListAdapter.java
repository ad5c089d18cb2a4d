/*
 * Turns a flat list of ConnectionItem rows into four kinds of RecyclerView rows: section headers,
 * PC rows and two empty-section placeholders. getItemViewType picks the kind from the item's
 * class, and for empty items from getType, as 10 (section), 11 (PC), 12 (empty recent) or 13
 * (empty search). onCreateItemViewHolder inflates one layout per number, and onBindItemViewHolder
 * casts item and holder by the same number, so all three methods must agree on it. Button clicks
 * inside header and placeholder rows go to their holders.
 */
package com.fenmevik.remote;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.fenmevik.remote.common.RecyclerViewAdapter;
import com.fenmevik.remote.common.RecyclerViewHolder;
import com.fenmevik.remote.common.util.StringUtils;

public class ConnectionListAdapter extends RecyclerViewAdapter<ConnectionItem, RecyclerViewHolder> {
    LayoutInflater inflater;
    int accentColor;

    /**
     * The accent color is resolved once, against the context's theme, and reused to highlight
     * every section count.
     */
    ConnectionListAdapter(Context context) {
	inflater = LayoutInflater.from(context);
	Resources res = context.getResources();
	Resources.Theme theme = context.getTheme();
	accentColor = ResourcesCompat.getColor(res, R.color.color_accent, theme);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
	RecyclerViewHolder holder = null;
	// Any type other than 10, 12 or 13 gets a device row, but onBindItemViewHolder only fills type
	// 11.
	if (viewType == 10) {
	    View view = inflater.inflate(R.layout.item_pc_section, parent, false);
	    holder = new SectionViewHolder(view);
	} else if (viewType == 12) {
	    View view = inflater.inflate(R.layout.item_pc_empty_recent, parent, false);
	    holder = new EmptyViewHolder(view);
	} else if (viewType == 13) {
	    View view = inflater.inflate(R.layout.item_pc_empty_search, parent, false);
	    holder = new EmptyViewHolder(view);
	} else {
	    View view = inflater.inflate(R.layout.item_pc, parent, false);
	    holder = new DeviceViewHolder(view);
	}
	return holder;
    }

    @Override
    public void onBindItemViewHolder(RecyclerViewHolder holder, int position) {
	// The kind is recomputed from the item rather than read from the holder; the casts below hold
	// only because onCreateItemViewHolder built the holder for that same number.
	ConnectionItem data = getItem(position);
	int viewType = getItemViewType(position);
	if (viewType == 10) {
	    ConnectionSectionItem section = (ConnectionSectionItem) data;
	    SectionViewHolder sectionHolder = (SectionViewHolder) holder;

	    Context context = sectionHolder.titleView.getContext();
	    String count = String.valueOf(section.count);
	    String title = context.getString(section.titleRes) + " " + count;
	    // Only the count digits are highlighted: for a title string "Recent" and count 3 the text
	    // is "Recent 3" (length 8), so the span runs from 7 to 8.
	    SpannableStringBuilder builder = StringUtils.highlight(title, title.length() - count.length(), title.length(), accentColor);
	    sectionHolder.titleView.setText(builder);

	    // The divider shows only for group type 0 with hidden items. Null hiddenItems also pick
	    // ic_expand_less, otherwise ic_expand_more.
	    if (section.type == 0 && section.hiddenItems != null) {
		// Both branches set visibility because holders are recycled: a header that showed the
		// divider may be rebound to one that must hide it.
		sectionHolder.divider.setVisibility(View.VISIBLE);
	    } else {
		sectionHolder.divider.setVisibility(View.GONE);
	    }

	    if (section.hiddenItems == null) {
		sectionHolder.toggleButton.setImageResource(R.drawable.ic_expand_less);
	    } else {
		sectionHolder.toggleButton.setImageResource(R.drawable.ic_expand_more);
	    }
	} else if (viewType == 12 || viewType == 13) {
	    ConnectionEmptyItem item = (ConnectionEmptyItem) data;
	    EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
	    // text is a string resource id, so setText(int) looks the string up.
	    emptyHolder.titleView.setText(item.text);
	} else if (viewType == 11) {
	    ConnectionPCItem item = (ConnectionPCItem) data;
	    DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
	    deviceHolder.nameView.setText(item.pcItem.name);
	    // An empty alias hides the alias line; the VISIBLE branch restores it on a recycled row
	    // that had hidden it.
	    if (StringUtils.isEmpty(item.pcItem.alias)) {
		deviceHolder.aliasView.setVisibility(View.GONE);
	    } else {
		deviceHolder.aliasView.setVisibility(View.VISIBLE);
		deviceHolder.aliasView.setText(item.pcItem.alias);
	    }

	    // Offline PCs put the name and icon in the disabled state; this is set on every bind for
	    // the same recycling reason.
	    deviceHolder.nameView.setEnabled(item.online);
	    deviceHolder.iconView.setEnabled(item.online);
	}
    }

    @Override
    public int getItemViewType(int position) {
	// Only a base value of 0 is refined here; any other value from the base adapter is returned
	// unchanged.
	int viewType = super.getItemViewType(position);

	// 일반 아이템.
	if (viewType == 0) {
	    ConnectionItem item = getItem(position);
	    if (item instanceof ConnectionSectionItem) {
		viewType = 10;
	    } else if (item instanceof ConnectionEmptyItem) {
		// ConnectionEmptyItem type 0 gets the recent layout; any other type gets the search layout.
		if (item.getType() == 0) {
		    viewType = 12;
		} else {
		    viewType = 13;
		}
	    } else {
		// Anything that is neither a section nor an empty item, such as ConnectionPCItem, becomes
		// a PC row.
		viewType = 11;
	    }
	}

	return viewType;
    }

    /**
     * Views are looked up once when the holder is made, so binding does no view searches.
     */
    static class DeviceViewHolder extends RecyclerViewHolder {
	ImageView iconView;
	TextView nameView;
	TextView aliasView;

	public DeviceViewHolder(View itemView) {
	    super(itemView);
	    iconView = itemView.findViewById(R.id.icon);
	    nameView = itemView.findViewById(R.id.txt_name);
	    aliasView = itemView.findViewById(R.id.txt_alias);
	}
    }

    static class SectionViewHolder extends RecyclerViewHolder {
	TextView titleView;
	ImageButton toggleButton;
	View refreshButton;
	View divider;

	public SectionViewHolder(View itemView) {
	    super(itemView);
	    titleView = itemView.findViewById(R.id.txt_title);
	    toggleButton = itemView.findViewById(R.id.lay_more);
	    // The toggle, refresh and help buttons all report clicks to the holder itself; help is not
	    // kept in a field because binding never touches it.
	    toggleButton.setOnClickListener(this);
	    refreshButton = itemView.findViewById(R.id.action_refresh);
	    refreshButton.setOnClickListener(this);
	    View helpButton = itemView.findViewById(R.id.info);
	    helpButton.setOnClickListener(this);
	    divider = itemView.findViewById(R.id.divider);
	}
    }

    static class EmptyViewHolder extends RecyclerViewHolder {
	TextView titleView;
	View newConnectButton;

	public EmptyViewHolder(View itemView) {
	    super(itemView);
	    titleView = itemView.findViewById(R.id.txt_title);
	    newConnectButton = itemView.findViewById(R.id.btn_new_connect);
	    // findViewById returns null when the inflated layout has no btn_new_connect, so only a
	    // layout that contains it gets the listener.
	    if (newConnectButton != null) {
		newConnectButton.setOnClickListener(this);
	    }
	}
    }
}
