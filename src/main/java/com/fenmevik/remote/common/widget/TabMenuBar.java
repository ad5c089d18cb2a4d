/*
 * Turns a LinearLayout into a tab bar in which tapping a child marks that child selected and
 * reports its index to a listener. Each addView overload makes the bar the child's click listener,
 * so taps arrive in onClick. Both taps and selectTab pass through selectChildView, which sets the
 * selected flag on the matching child, clears it on all others, and records that child's index.
 */
package com.fenmevik.remote.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TabMenuBar extends LinearLayout implements View.OnClickListener {
	/**
	 * Stays 0 until something is selected, even when the bar has no children.
	 */
	private int selectedIndex;
	private OnTabSelectedListener listener;

	public TabMenuBar(Context context) {
		super(context);
	}

	public TabMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void selectChildView(View view) {
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if (childView == view) {
				selectedIndex = i;
				childView.setSelected(true);
			} else {
				childView.setSelected(false);
			}
		}
	}

	public void selectTab(int index) {
		// An index outside 0..childCount-1 is ignored, and the listener is not called.
		if(index < 0 || index > getChildCount() - 1) {
			return;
		}
		View childView = getChildAt(index);
		if (childView != null) {
			selectChildView(childView);
		}
		if (listener != null) {
			// Called even when the tab was already selected, so re-tapping a tab reports it again.
			listener.onTabSelected(selectedIndex);
		}
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// Replaces any click listener the child had before it was added.
		child.setOnClickListener(this);
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		child.setOnClickListener(this);
	}

	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
		child.setOnClickListener(this);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		child.setOnClickListener(this);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		child.setOnClickListener(this);
	}

	public int getSelectedTabIndex() {
		return selectedIndex;
	}

	@Override
	public void onClick(View v) {
		selectChildView(v);
		// selectTab repeats the selection and then notifies the listener. If v is not a child,
		// every child is cleared and the previously recorded index is reselected and reported.
		selectTab(selectedIndex);
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnTabSelectedListener {
		void onTabSelected(int index);
	}

}
