package com.fenmevik.remote.common;

import android.view.View;

/**
 * LongPressRepeater under the listener names the control screens use.
 */
public class ClickRepeatHelper extends LongPressRepeater {
    public ClickRepeatHelper(View view) {
        super(view);
    }

    public void setOnClickListener(View.OnClickListener listener) { setClickListener(listener); }

    public void setOnLongClickListener(View.OnLongClickListener listener) { setLongClickListener(listener); }
}
