/*
 * A LinearLayout that shows either an expand button or a content panel with a shadow, and moves
 * the views added to it into that panel. The constructor inflates its own structure. Each addView
 * overload sends children to the inner panel through addChildToContent, and only the three
 * structural views are attached to the LinearLayout itself. expand, collapse and the click handler
 * switch the visibility of the button, shadow and panel. collapse(true) plays a slide-out
 * animation and hides the panel when the animation ends.
 */
package com.fenmevik.remote.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.fenmevik.remote.R;

public class ExpandableLayout extends LinearLayout implements View.OnClickListener {

    private View expandButton, shadowView;
    private LinearLayout contentParent;
    private Animation slideOutAnimation;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Children added during this inflate reach addView while contentParent is still null. At
        // that point only views with the three structural ids get attached.
        inflater.inflate(R.layout.pnl_expandable_layout, this, true);
        expandButton = findViewById(R.id.btn_expand);
        expandButton.setOnClickListener(this);
        shadowView = findViewById(R.id.shadow);
        contentParent = findViewById(R.id.pnl_content_parent);
        // The collapse button lives inside the content panel, so it is visible only while the
        // layout is expanded.
        View hideToolboxButton = contentParent.findViewById(R.id.btn_collapse);
        hideToolboxButton.setOnClickListener(this);
    }

    /**
     * Returns true for the three structural ids so the caller attaches the child to this layout.
     * Any other child is appended to the panel at full width and wrapped height, ignoring the
     * caller's index and params. Such a child is attached nowhere if the panel is not bound yet.
     */
    private boolean addChildToContent(View child) {
        int id = child.getId();
        boolean isStructural = false;

        if(id == R.id.btn_expand || id == R.id.shadow || id == R.id.pnl_content_parent) {
            isStructural = true;
        } else {

            if(contentParent != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentParent.addView(child, params);
            }
        }

        return isStructural;
    }

    private void startCollapseAnimation() {

        Animation slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide-out finishes, the panel is hidden and the expand button shown
                // again.
                collapse(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        contentParent.startAnimation(slideOutAnimation);
    }

    public void collapse(boolean animate) {

        if(expandButton != null && shadowView != null && contentParent != null) {

            if(animate) {

                // The shadow's visibility serves as the expanded flag. Hiding it before the
                // animation starts means a second collapse(true) during the slide-out does not
                // start another one.
                if(shadowView.getVisibility() == View.VISIBLE) {
                    shadowView.setVisibility(View.GONE);
                    startCollapseAnimation();
                }
            } else {
                expandButton.setVisibility(View.VISIBLE);
                shadowView.setVisibility(View.GONE);
                contentParent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The panel stays visible while the slide-out plays, so this keeps returning true until the
     * animation ends.
     */
    public boolean isExpanded() {
        return contentParent.getVisibility() == View.VISIBLE;
    }

    /**
     * XML children and code both pass through these overloads, and each of them defers to
     * addChildToContent to decide where the child goes.
     */
    @Override
    public void addView(View child) {
        boolean isStructural = addChildToContent(child);

        if(isStructural) {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {

        boolean isStructural = addChildToContent(child);

        if(isStructural) {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        boolean isStructural = addChildToContent(child);

        if(isStructural) {
            super.addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        boolean isStructural = addChildToContent(child);

        if(isStructural) {
            super.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {

        boolean isStructural = addChildToContent(child);

        if(isStructural) {
            super.addView(child, params);
        }
    }

    /**
     * The inverse of collapse(false); like collapse, it does nothing unless all three views are
     * bound.
     */
    public void expand() {

        if(expandButton != null && shadowView != null && contentParent != null) {
            slideOutAnimation.cancel();
            expandButton.setVisibility(View.GONE);
            shadowView.setVisibility(View.VISIBLE);
            contentParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the button changes, not the panel. A later collapse makes the button visible again.
     */
    public void hideExpandButton() {
        expandButton.setVisibility(View.GONE);
    }

    public void showExpandButton() {
        expandButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if(id == R.id.btn_expand) {
            expand();
        } else if(id == R.id.btn_collapse) {
            // The collapse button hides the panel at once, without the slide-out animation.
            collapse(false);
        }
    }

    /**
     * Appends to the panel rather than replacing what is already there, using the same params as
     * addChildToContent.
     */
    public void setContent(View content) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParent.addView(content, params);
    }
}
