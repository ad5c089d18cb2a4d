/*
 * Fragment base whose protected methods forward run, play and playlist requests to the hosting
 * activity when it is a GomAppInvokerActivity. Otherwise, including while detached, they do
 * nothing, so subclasses need no cast or null checks.
 */
package com.fenmevik.remote.control;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenmevik.remote.control.browse.FileItem;

import java.util.ArrayList;

public abstract class GomAppInvokerDelegateFragment extends Fragment {
    protected void addToPlayList(ArrayList<FileItem> list) {
        GomAppInvokerActivity activity = getInvokerActivity();
        if (activity != null) {
            activity.addToPlayList(list);
        }
    }

    protected void addToPlayList(FileItem item) {
        GomAppInvokerActivity activity = getInvokerActivity();
        if (activity != null) {
            activity.addToPlayList(item);
        }
    }

    /**
     * Returns null both when the fragment is detached (instanceof is false on null) and when the
     * host is some other activity type.
     */
    GomAppInvokerActivity getInvokerActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof GomAppInvokerActivity) {
            return (GomAppInvokerActivity)activity;
        }

        return null;
    }

    protected void runApp() {
        GomAppInvokerActivity activity = getInvokerActivity();
        if (activity != null) {
            activity.runApp();
        }
    }

    protected void runAppWithFiles(FileItem item) {
        GomAppInvokerActivity activity = getInvokerActivity();
        if (activity != null) {
            activity.runAppWithFiles(item);
        }
    }

    protected void setPlayFileRequested() {
        GomAppInvokerActivity activity = getInvokerActivity();
        if (activity != null) {
            activity.setPlayFileRequested();
        }
    }

    protected void runAppWithFiles(ArrayList<FileItem> list) {
        GomAppInvokerActivity activity = getInvokerActivity();
        if (activity != null) {
            activity.runAppWithFiles(list);
        }
    }
}
