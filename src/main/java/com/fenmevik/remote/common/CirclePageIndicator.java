/*
 * Draws one dot for each page of an attached ViewPager, filled for the current page and outlined
 * for the rest, in a row centred horizontally. Nothing is drawn until setViewPager is called; that
 * call moves the listener from any earlier pager to the new one. Only onPageSelected changes the
 * current page, and scroll callbacks are ignored, so the filled dot jumps between pages instead of
 * sliding.
 */
package com.fenmevik.remote.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager 의 페이지마다 점 하나를 그리고, 현재 페이지의 점을 채워서 표시합니다.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts a 4dp radius to pixels; the outline stroke is a third of that radius.
        radius = 4 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.DKGRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(Color.GRAY);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        // Reads the pager's current page so the right dot is filled before the first selection
        // event arrives.
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        // No adapter or zero pages means nothing is drawn.
        if (count == 0) return;

        float spacing = radius * 3;
        // Centres are three radii apart. For example, width 300, radius 8 px and 3 pages give
        // spacing 24 and left (300 - 48) / 2 = 126, so the centres are at 126, 150 and 174.
        float left = (getWidth() - spacing * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
