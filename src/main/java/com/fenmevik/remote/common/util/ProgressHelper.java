package com.fenmevik.remote.common.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenmevik.remote.R;

/**
 * A progress view laid over the fragment's activity, found by its id and added on first use.
 */
public class ProgressHelper {

    /**
     * @param blockTouch true lets the progress view take the touches meant for the screen below.
     */
    public static void showProgress(Fragment fragment, int viewId, boolean blockTouch) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(viewId);
        if (view == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            view = LayoutInflater.from(activity).inflate(R.layout.global_progress, content, false);
            view.setId(viewId);
            content.addView(view);
        }
        view.setClickable(blockTouch);
        view.setVisibility(View.VISIBLE);
    }

    public static void hideProgress(Fragment fragment, int viewId) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
