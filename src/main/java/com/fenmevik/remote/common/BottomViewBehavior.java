/*
 * A CoordinatorLayout behavior that collapses an ExpandableLayout inside its child when a scroll
 * moves toward the end of the content (positive dy). It makes the child depend on any sibling that
 * is, or contains, a ScrollView or ScrollingView, and it accepts every nested scroll. On a forward
 * vertical scroll it searches the child's view tree for the first ExpandableLayout and collapses
 * it with animation.
 */
package com.fenmevik.remote.common;

import android.content.Context;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ScrollingView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class BottomViewBehavior extends CoordinatorLayout.Behavior {

    public BottomViewBehavior() {

    }

    /**
     * This two-argument constructor is the one CoordinatorLayout uses when the behavior is named
     * in a layout attribute.
     */
    public BottomViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void collapseLayout(View view) {

        ExpandableLayout toolboxLayout = findExpandableLayout(view);

        if(toolboxLayout != null) {
            toolboxLayout.collapse(true);
        }
    }

    /**
     * Depth-first search that returns true if the parent itself, or any descendant, is a
     * ScrollingView or ScrollView.
     */
    boolean hasScrollableChild(ViewGroup parent) {

        boolean result = false;

        if(parent instanceof ScrollingView || parent instanceof ScrollView) {
            result = true;
        } else {
            for(int i=0;i<parent.getChildCount();i++) {

                View child = parent.getChildAt(i);

                if(child instanceof ScrollingView || child instanceof ScrollView) {
                    result = true;
                } else if(child instanceof ViewGroup) {
                    // The recursive result overwrites the flag, and the break below stops the loop
                    // once it is true, so a later sibling that returns false cannot reset it.
                    result = hasScrollableChild((ViewGroup)child);
                }

                if(result) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Preorder depth-first search that returns the first ExpandableLayout found, the view itself
     * included, or null if there is none.
     */
    ExpandableLayout findExpandableLayout(View view) {

        ExpandableLayout result = null;

        if(view instanceof ExpandableLayout) {
            result = (ExpandableLayout)view;
        } else if(view instanceof ViewGroup) {

            ViewGroup par = (ViewGroup)view;

            for(int i=0;i<par.getChildCount();i++) {

                View child = par.getChildAt(i);

                if(child instanceof ExpandableLayout) {
                    result = (ExpandableLayout)child;
                    break;
                } else {
                    // Recursing into a child that is not a ViewGroup returns null at once, so leaf
                    // views end their branch.
                    result = findExpandableLayout(child);
                    if(result != null) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof ViewGroup ? hasScrollableChild((ViewGroup)dependency) : false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Every axis is accepted, horizontal included; onNestedScroll then acts only on the y
        // deltas.
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        // Consumed or unconsumed, either positive delta collapses the layout. Backward scrolls do
        // nothing, so nothing here expands it again.
        if(dyUnconsumed > 0 || dyConsumed > 0) {
            collapseLayout(child);
        }
    }
}
