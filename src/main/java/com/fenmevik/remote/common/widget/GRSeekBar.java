/*
 * Extends the platform SeekBar with two extra markers, a start and an end, drawn over the normal
 * bar to mark a section of its range. Section values are kept in progress units, and each change
 * (from a setter, a drag, a new size or a new max) goes through updateThumbs, which recomputes
 * both markers' pixel bounds and requests a redraw. onDraw paints the base bar first and then the
 * enabled markers, shifted by the padding. A touch that lands on an enabled marker is consumed and
 * drags that marker, clamped against the other marker when that one is enabled. Other touches fall
 * through to normal SeekBar handling.
 */
package com.fenmevik.remote.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.core.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.fenmevik.remote.R;

public class GRSeekBar extends SeekBar {
	private Drawable startThumb, endThumb;
	/**
	 * The marker grabbed on ACTION_DOWN, compared by identity with startThumb and endThumb while
	 * moving and on release; null when no marker drag is in progress.
	 */
	Drawable touchedThumb;
	private OnSeekBarChangeListener startListener, endListener;

	/**
	 * Both hold -1 until set, in the same units as getMax().
	 */
	private int sectionStart = -1, sectionEnd = -1;
	/**
	 * A hidden marker is neither drawn nor grabbable, but its value is still stored and its bounds
	 * still computed.
	 */
	private boolean sectionStartEnabled = false, sectionEndEnabled = false;
	
	/**
	 * True from an ACTION_DOWN on a marker until the next ACTION_UP or ACTION_CANCEL.
	 */
	boolean touching = false;

	public GRSeekBar(Context context) {
		super(context);
		loadThumbs(context);
	}

	public GRSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadThumbs(context);
	}

	public GRSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadThumbs(context);
	}

	/**
	 * A max of zero or less yields 0, which avoids dividing by zero.
	 */
	private float progressToFraction(int progress) {
		final int max = getMax();
		return max > 0 ? (float) progress / (float) max : 0;
	}

	/**
	 * Bounds are in view pixels, so they must be recomputed after any change to a value, the view
	 * size or max.
	 */
	private void updateThumbs() {
		positionThumb(startThumb, sectionStart);
		positionThumb(endThumb, sectionEnd);
		invalidate();
	}

	/**
	 * The listener is told before the bounds are recomputed, so it runs before the marker moves on
	 * screen.
	 */
	private void setSectionStartAndNotify(int value, boolean fromUser) {
		sectionStart = value;
		if(startListener != null) {
			startListener.onProgressChanged(this, sectionStart, fromUser);
		}
		updateThumbs();
	}
	
	private void loadThumbs(Context context) {
	    Resources res = context.getResources();
	    Resources.Theme theme = context.getTheme();
	    // Loaded with the theme so state-list drawables can respond to the setState calls made
	    // while pressing.
	    startThumb = ResourcesCompat.getDrawable(res, R.drawable.img_seek_start, theme);
	    endThumb = ResourcesCompat.getDrawable(res, R.drawable.img_seek_end, theme);
	}

	private void drawThumbs(Canvas canvas) {
		if(sectionStartEnabled && startThumb != null) {
			// Save and restore keep the padding translation from adding up for the second marker
			// or leaking into later drawing.
			canvas.save();

			// Translate the padding
			canvas.translate(getPaddingLeft(), getPaddingTop());
			startThumb.draw(canvas);
			canvas.restore();
		}
		if(sectionEndEnabled && endThumb != null) {
			canvas.save();

			// Translate the padding
			canvas.translate(getPaddingLeft(), getPaddingTop());
			endThumb.draw(canvas);
			canvas.restore();
		}
	}

	private void positionThumb(Drawable thumb, int value) {
		if (thumb == null) {
			return;
		}
		int available = getTrackWidth();
		int size = getHeight();

		int thumbWidth = thumb.getIntrinsicWidth();
		int thumbHeight = thumb.getIntrinsicHeight();
		// Scale the thumb down to fit the view height
		if (thumbHeight > size) {
			// Keeps the aspect ratio; for example, a 30x60 image in a 40-pixel-high view becomes
			// 20x40.
			thumbWidth = thumbWidth * size / thumbHeight;
			thumbHeight = size;
		}

		float scale = progressToFraction(value);
		final float offset = 0.5f;
		// Rounded to the nearest pixel; for example, value 25 with max 100 on a 400-pixel track
		// gives 0.25*400+0.5 = 100.5, truncated to 100.
		int thumbPos = (int) (scale * available + offset);
		// The start thumb sits to the left of its position
		if(thumb == startThumb) {
			// The start marker's right edge sits on its position while the end marker's left edge
			// does, so both images fall outside the section; a 20-pixel start marker at 100 spans
			// 80 to 100.
			thumbPos -= thumbWidth;
		}
		thumb.setBounds(thumbPos, 0, thumbPos + thumbWidth, thumbHeight);
	}

	private void setThumbPressed(Drawable thumb, boolean pressed) {
		if(thumb != null) {
			if(pressed) {
				// The pressed state lets a state-list drawable show a different image while the
				// marker is held.
				thumb.setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed});
			} else {
				thumb.setState(new int[] {android.R.attr.state_enabled});
			}
		}
	}

	private boolean isTouchOnThumb(MotionEvent event, Drawable thumb) {
		boolean isTouchOnThumb = false;
		if(thumb != null) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			x -= getPaddingLeft();
			Rect bounds = thumb.getBounds();
			// The hit area is widened by half the marker width on each side; bounds 80 to 100
			// accept x from 70 to 110. Only the horizontal coordinate is compared.
			int markerWidth = bounds.right - bounds.left;
			markerWidth = markerWidth / 2;
			int left = bounds.left - markerWidth;
			int right = bounds.right + markerWidth;
			isTouchOnThumb = x >= left && x <= right;
		}
		return isTouchOnThumb;
	}

	private void setSectionEndAndNotify(int value, boolean fromUser) {
		sectionEnd = value;
		if(endListener != null) {
			endListener.onProgressChanged(this, sectionEnd, fromUser);
		}
		updateThumbs();
	}

	private void moveThumb(MotionEvent event, Drawable thumb) {
		int x = (int)event.getX();
		x -= getPaddingLeft();
		int available = getTrackWidth();
		int max = getMax();
		// Maps the touch x back to progress, then clamps to 0..max; x = 120 on a 400-pixel track
		// with max 100 gives 30.
		int pos = (int) ((float) x * max / available);
		if (pos <= 0) {
			pos = 0;
		} else if (pos >= max) {
			pos = max;
		}
		if(thumb == startThumb) {
			// The start may reach but not pass the end marker when that one is enabled, and
			// otherwise may go up to max; the end marker is limited the same way from below.
			int end = sectionEndEnabled ? sectionEnd : max;
			if(pos >= end) {
				pos = end;
			}
			setSectionStartAndNotify(pos, true);
		} else if(thumb == endThumb) {
			int start = sectionStartEnabled ? sectionStart : 0;
			if(pos <= start) {
				pos = start;
			}
			setSectionEndAndNotify(pos, true);
		}
	}

	/**
	 * @return The width available to the track, without padding
	 */
	private int getTrackWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	public int getSectionEnd() {
		return sectionEnd;
	}

	public int getSectionStart() {
		return sectionStart;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawThumbs(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateThumbs();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		boolean handled = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The start thumb is tested first, so where the two hit areas overlap, the start wins.
			// Only a shown marker can be grabbed.
			boolean onThumb = sectionStartEnabled && isTouchOnThumb(event, startThumb);
			if(onThumb) {
				touchedThumb = startThumb;
				if(startListener != null) {
					startListener.onStartTrackingTouch(this);
				}
			} else {
				onThumb = sectionEndEnabled && isTouchOnThumb(event, endThumb);
				if(onThumb) {
					touchedThumb = endThumb;
					if(endListener != null) {
						endListener.onStartTrackingTouch(this);
					}
				}
			}
			
			// A touch that misses every enabled marker leaves touching false, so the base SeekBar
			// handles the gesture.
			touching = onThumb;
			if(touching) {
				setThumbPressed(touchedThumb, true);
			}
			handled = touching;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(touching) {
				setThumbPressed(touchedThumb, true);
				moveThumb(event, touchedThumb);
			}
			handled = touching;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Captured before touching is reset below, so the release of a marker drag is consumed
			// here.
			handled = touching;
			if(touching) {
				if(touchedThumb == startThumb) {
					if(startListener != null) {
						startListener.onStopTrackingTouch(this);
					}
				} else if(touchedThumb == endThumb) {
					if(endListener != null) {
						endListener.onStopTrackingTouch(this);
					}
				}
			}
			touching = false;
			// touchedThumb may be null here; setThumbPressed ignores null.
			setThumbPressed(touchedThumb, false);
			touchedThumb = null;
			break;
		}
		// Unconsumed events reach SeekBar, which keeps normal progress dragging working.
		if (!handled)
			return super.onTouchEvent(event);
		return true;
	}

	/**
	 * Sets the max value of the seekbar
	 * @param max
	 * 		The upper range of the seekbar
	 */
	@Override
	public synchronized void setMax(int max) {
		super.setMax(max);

		// Marker positions are fractions of max, so they move whenever max changes.
		updateThumbs();
	}

	/**
	 * Sets the listener for section end changes
	 * 
	 * @param listener
	 *        The listener to set.
	 */
	public void setOnSectionEndSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.endListener = listener;
	}
	
	/**
	 * Sets the listener for section start changes
	 * 
	 * @param listener
	 *        The listener to set.
	 */
	public void setOnSectionStartSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.startListener = listener;
	}

	public void setSectionEnd(int value) {
		// Reported with fromUser false; the value is stored as given, without the clamping a drag
		// applies.
		setSectionEndAndNotify(value, false);
	}
	
	public void setSectionEndEnabled(boolean enabled) {
		// Only a redraw is needed, because the bounds are kept current even while the marker is
		// hidden.
		this.sectionEndEnabled = enabled;
		invalidate();
	}

	public void setSectionStart(int value) {
		setSectionStartAndNotify(value, false);
	}
	
	public void setSectionStartEnabled(boolean enabled) {
		this.sectionStartEnabled = enabled;
		invalidate();
	}

}
