/*
 * Gives fragments the player actions of their host by forwarding each call to the InvokerActivity
 * they are attached to. If there is no host, or the host is a different kind of activity,
 * getHostActivity returns null and the call does nothing.
 */
package com.fenmevik.remote.control;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.fenmevik.remote.control.browse.FileItem;

import java.util.ArrayList;

public abstract class InvokerFragment extends Fragment {

    protected void runPlayer() {
        InvokerActivity activity = getHostActivity();
        if (activity != null) {
            activity.runPlayer();
        }
    }

    protected void playItem(FileItem item) {
        InvokerActivity activity = getHostActivity();
        if (activity != null) {
            activity.playItem(item);
        }
    }

    protected void addToPlaylist(FileItem item) {
        InvokerActivity activity = getHostActivity();
        if (activity != null) {
            activity.addToPlaylist(item);
        }
    }

    protected void playPlaylist(ArrayList<FileItem> items) {
        InvokerActivity activity = getHostActivity();
        if (activity != null) {
            activity.playPlaylist(items);
        }
    }

    protected void notifyPlaylistUpdated() {
        InvokerActivity activity = getHostActivity();
        if (activity != null) {
            activity.onPlaylistUpdated();
        }
    }

    /**
     * Returns null before attach and after detach, because getActivity() is null then and fails
     * the instanceof test.
     */
    InvokerActivity getHostActivity() {
        FragmentActivity parent = getActivity();
        if (parent instanceof InvokerActivity) {
            return (InvokerActivity)parent;
        } else {
            return null;
        }
    }
}
