/*
 * Lets the user browse the video player's remote files with a BrowseController and pick a
 * subtitle. The controller fills a SubtitleListAdapter and reports directory changes and item taps
 * back to this fragment. Picking a subtitle sends a setcaption command and closes the dialog.
 * Tapping any other entry shows a progress view until the next directory arrives. The current
 * directory is saved across recreation and handed back to the controller in onViewCreated, which
 * runs after the controller is built in onCreateCustomView.
 */
package com.fenmevik.remote.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.control.browse.BrowseController;
import com.fenmevik.remote.control.browse.FileDirectory;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.control.browse.SubtitleListAdapter;
import com.fenmevik.remote.data.PlayerType;

public class SubtitleOpenDialogFragment extends BaseDialogFragment implements BrowseController.DirectoryListener {
    private SubtitleListAdapter adapter;
    private BrowseController fileBrowser;
    private View progress;

    public static SubtitleOpenDialogFragment create() {
        return new SubtitleOpenDialogFragment();
    }

    @Nullable
    @Override
    protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        View v = inflater.inflate(R.layout.dialogfragment_subtitlelist, container, false);
        RecyclerView list = v.findViewById(R.id.id_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(new DividerItemDecoration(context, R.drawable.hr));
        adapter = new SubtitleListAdapter(context);
        list.setAdapter(adapter);
        progress = v.findViewById(R.id.id_progress);
        // The controller is tied to this adapter and to the caption browsing mode, and lists a
        // parent entry so the user can move up.
        fileBrowser = new BrowseController("caption", PlayerType.GOM_PLAYER, adapter);
        fileBrowser.setShowParentEntry(true);
        fileBrowser.setListener(this);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fileBrowser != null) {
            // Releases the controller created with the view, so it stops reporting to this
            // fragment.
            fileBrowser.release();
        }
    }

    @Override
    public void onDirectoryChanged(FileDirectory directory) {
        // Hides the progress view shown by onItemClick once the new listing arrives.
        progress.setVisibility(View.GONE);
        adapter.setCurrentDirectory(directory);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int index, FileItem item, View itemView) {
        if (!isAdded()) return;
        // a subtitle file is set as caption, anything else is browsed into
        if (item.type == 3) {
            Command c = new Command("setcaption", PlayerType.GOM_PLAYER);
            c.putParam("ppath", item.parentPath);
            ConnectionManager.getInstance().sendRequest(c);
            // Closes the dialog right after the request is sent, without waiting for a reply.
            dismiss();
        } else {
            // The progress view stays visible until onDirectoryChanged hides it.
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) return;
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) return;

        WindowManager.LayoutParams lp;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        lp = dialogWindow.getAttributes();
        // Sets the window to 80% of the display height, so a 2000 pixel tall display gives a 1600
        // pixel dialog.
        lp.height = (int) (displayHeight * 0.8);

        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so onViewCreated can reopen the same directory after recreation.
        outState.putParcelable("dir", fileBrowser.getCurrentDirectory());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.open_subtitle);
        setNegativeButton(R.string.cancel, null);
        FileDirectory dir = null;
        if (savedInstanceState != null) {
            dir = savedInstanceState.getParcelable("dir");
        }
        // dir is null when there is no saved state.
        fileBrowser.setDirectory(dir);
    }
}
