/*
 * Draws a drawable as a horizontal divider beneath each RecyclerView child that is currently
 * attached, spanning the list's width inside its left and right padding.
 */
package com.fenmevik.remote.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration  {

    private Drawable divider;

    public DividerItemDecoration(Context context, int dividerResId) {
        divider = ContextCompat.getDrawable(context, dividerResId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height: a child ending at 200 with margin 8 and a 2-pixel drawable gets
            // bounds 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
