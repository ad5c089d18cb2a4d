/*
 * A ViewPager whose swiping can be switched off. While locked it neither intercepts nor consumes
 * touch events, so its children still receive them and the current page stays put.
 */
package com.fenmevik.remote.common.widget;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchLockableViewPager extends ViewPager {
	private boolean touchLocked = false;

	public TouchLockableViewPager(Context context) {
		super(context);
	}

	public TouchLockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(touchLocked) {
			// Returning false leaves the whole gesture to the child views.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(touchLocked) {
			// Declining the event stops the pager from starting a drag when no child took the
			// touch.
			return false;
		}
		return super.onTouchEvent(ev);
	}

	public void setTouchLock(boolean locked) {
		this.touchLocked = locked;
	}
}
