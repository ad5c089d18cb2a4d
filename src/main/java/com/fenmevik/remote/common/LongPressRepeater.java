/*
 * Gives a view two behaviours: a quick release fires one click, and holding fires repeated long
 * clicks. On press, onTouch starts a Timer that waits 1000 ms and then fires every repeatInterval
 * ms. Each long click is posted to the view's thread. Release or cancel stops the timer. The touch
 * listener consumes every event, so the view's own click handling is replaced by this class.
 */
package com.fenmevik.remote.common;

import android.view.MotionEvent;
import android.view.View;

import com.fenmevik.remote.common.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class LongPressRepeater implements View.OnTouchListener {
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Holds the press start time in milliseconds, compared against the release time to choose
     * between a click and no click.
     */
    private long pressTime;
    private Timer timer;
    private View view;
    /**
     * Read only when the timer starts, so a change takes effect on the next press. With the
     * default, long clicks fire at 1000, 1500 and 2000 ms after the press.
     */
    private int repeatInterval = 500;

    public LongPressRepeater(View view) {
        this.view = view;
        view.setOnTouchListener(this);
    }

    private void dispatchLongClick() {
        // TimerTask runs on the Timer's background thread, and posting moves the listener call
        // onto the view's thread.
        view.post(new Runnable() {
            @Override public void run() {
                if (longClickListener != null) longClickListener.onLongClick(view);
            }
        });
    }

    private void startLongPressTimer() {
        Logger.log("LongPressRepeater", "startLongPressTimer");
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() {
                // If the view is disabled mid-hold, the repeating task cancels its own timer and
                // fires no more long clicks.
                if (!view.isEnabled()) {
                    stopLongPressTimer();
                } else {
                    Logger.log("LongPressRepeater", "longClick!");
                    dispatchLongClick();
                }
            }
        }, 1000, repeatInterval);
    }

    private void stopLongPressTimer() {
        Logger.log("LongPressRepeater", "stopLongPressTimer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * @param intervalMs number of milliseconds between each repeated click
     */
    public void setRepeatInterval(int intervalMs) {
        // Applies from the next press onward; a timer that is already running keeps its old
        // period.
        this.repeatInterval = intervalMs;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The mask strips the pointer-index bits so that only the action code is compared.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Pressed state is set by hand because the consumed events never reach the view's
                // own touch handling.
                this.view.setPressed(true);
                pressTime = System.currentTimeMillis();
                startLongPressTimer();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.view.setPressed(false);
                long pressEndTime = System.currentTimeMillis();
                // A hold of 1000 ms or more has already fired long clicks and gets no click. A
                // release at 1200 ms gives one long click and no click. A cancel is no release.
                if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                        && pressEndTime - pressTime < 1000) {
                    Logger.log("LongPressRepeater", "click!");
                    if (clickListener != null) clickListener.onClick(this.view);
                }
                // The timer is stopped after the click check, so a cancel also ends any repeating.
                stopLongPressTimer();
                break;
        }
        // Consuming every event keeps the view's built-in click and long-click handling from
        // running.
        return true;
    }
}
