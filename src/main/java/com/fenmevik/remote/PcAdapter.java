package com.fenmevik.remote;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevik.remote.common.ClickableViewHolder;
import com.fenmevik.remote.common.HeaderFooterAdapter;
import com.fenmevik.remote.common.util.StringUtils;

/**
 * View types set here are 10 for a section header, 11 for a device, 12 for an empty recent list
 * and 13 for an empty search result. The base class reports 0 for ordinary items and other values
 * for header and footer.
 */
public class PcAdapter extends HeaderFooterAdapter<ListItem, ClickableViewHolder> {
    LayoutInflater inflater;
    int accentColor;

    PcAdapter(Context context) {
	inflater = LayoutInflater.from(context);
	Resources res = context.getResources();
	Resources.Theme theme = context.getTheme();
	accentColor = ResourcesCompat.getColor(res, R.color.color_accent, theme);
    }

    @Override
    public ClickableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
	ClickableViewHolder holder = null;
	// Any type other than 10, 12 or 13 gets a device row, but bindItemViewHolder only fills type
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
    public void bindItemViewHolder(ClickableViewHolder holder, int position) {
	ListItem data = getItem(position);
	int viewType = getItemViewType(position);
	if (viewType == 10) {
	    ConnectionGroup cg = (ConnectionGroup) data;
	    SectionViewHolder sectionHolder = (SectionViewHolder) holder;

	    Context context = sectionHolder.titleView.getContext();
	    String count = String.valueOf(cg.count);
	    String title = context.getString(cg.titleRes) + " " + count;
	    // Only the trailing count is highlighted. For example, "Abc" and count 12 give "Abc 12",
	    // length 6, so the span is 4 to 6.
	    SpannableStringBuilder builder = StringUtils.highlight(title, title.length() - count.length(), title.length(), accentColor);
	    sectionHolder.titleView.setText(builder);

	    // The divider shows only for group type 0 with children. Null children also pick
	    // ic_expand_less, otherwise ic_expand_more.
	    if (cg.type == 0 && cg.children != null) {
		sectionHolder.divider.setVisibility(View.VISIBLE);
	    } else {
		sectionHolder.divider.setVisibility(View.GONE);
	    }

	    if (cg.children == null) {
		sectionHolder.toggleButton.setImageResource(R.drawable.ic_expand_less);
	    } else {
		sectionHolder.toggleButton.setImageResource(R.drawable.ic_expand_more);
	    }
	} else if (viewType == 12 || viewType == 13) {
	    EmptyListItem item = (EmptyListItem) data;
	    EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
	    emptyHolder.titleView.setText(item.text);
	} else if (viewType == 11) {
	    DeviceItem item = (DeviceItem) data;
	    DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
	    deviceHolder.nameView.setText(item.device.name);
	    // Visibility is set both ways because holders are reused across rows.
	    if (StringUtils.isEmpty(item.device.alias)) {
		deviceHolder.aliasView.setVisibility(View.GONE);
	    } else {
		deviceHolder.aliasView.setVisibility(View.VISIBLE);
		deviceHolder.aliasView.setText(item.device.alias);
	    }

	    // The enabled state only changes how name and icon look here; click handling is not
	    // touched.
	    deviceHolder.nameView.setEnabled(item.enabled);
	    deviceHolder.iconView.setEnabled(item.enabled);
	}
    }

    @Override
    public int getItemViewType(int position) {
	int viewType = super.getItemViewType(position);

	// 일반 아이템.
	if (viewType == 0) {
	    ListItem item = getItem(position);
	    if (item instanceof ConnectionGroup) {
		viewType = 10;
	    } else if (item instanceof EmptyListItem) {
		// EmptyListItem type 0 gets the recent layout; any other type gets the search layout.
		if (item.getType() == 0) {
		    viewType = 12;
		} else {
		    viewType = 13;
		}
	    } else {
		viewType = 11;
	    }
	}

	return viewType;
    }

    static class DeviceViewHolder extends ClickableViewHolder {
	ImageView iconView;
	TextView nameView;
	TextView aliasView;

	public DeviceViewHolder(View itemView) {
	    super(itemView);
	    iconView = (ImageView) itemView.findViewById(R.id.icon);
	    nameView = (TextView) itemView.findViewById(R.id.txt_name);
	    aliasView = (TextView) itemView.findViewById(R.id.txt_alias);
	}
    }

    static class SectionViewHolder extends ClickableViewHolder {
	TextView titleView;
	ImageButton toggleButton;
	View refreshButton;
	View divider;

	public SectionViewHolder(View itemView) {
	    super(itemView);
	    titleView = (TextView) itemView.findViewById(R.id.txt_title);
	    toggleButton = (ImageButton) itemView.findViewById(R.id.btn_toggle_expand);
	    // Toggle, refresh and help all use the holder as their click listener. These views must
	    // exist in item_pc_section.
	    toggleButton.setOnClickListener(this);
	    refreshButton = itemView.findViewById(R.id.btn_refresh);
	    refreshButton.setOnClickListener(this);
	    View helpButton = itemView.findViewById(R.id.btn_help);
	    helpButton.setOnClickListener(this);
	    divider = itemView.findViewById(R.id.divider);
	}
    }

    static class EmptyViewHolder extends ClickableViewHolder {
	TextView titleView;
	View newConnectButton;

	public EmptyViewHolder(View itemView) {
	    super(itemView);
	    titleView = (TextView) itemView.findViewById(R.id.txt_title);
	    newConnectButton = itemView.findViewById(R.id.btn_new_connect);
	    // Optional, because both empty layouts share this holder.
	    if (newConnectButton != null) {
		newConnectButton.setOnClickListener(this);
	    }
	}
    }
}
