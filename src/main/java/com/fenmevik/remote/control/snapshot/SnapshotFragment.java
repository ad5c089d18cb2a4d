/*
 * Shows the locally stored snapshot images in a grid below a header row, and lets the user
 * capture, open, select, download and delete them. onCreateView builds the grid and header, loads
 * the snapshot directory into SnapshotListAdapter and registers with ConnectionManager;
 * onDestroyView unregisters. A long click enters edit mode, in which clicks toggle checks held by
 * the adapter. The fragment's isEditMode and the adapter's edit mode are set together, and leaving
 * edit mode clears the checks. Snapshot files reported by the download listener go to the top of
 * the list, and onSaveInstanceState keeps the edit state and checked positions across recreation.
 */
package com.fenmevik.remote.control.snapshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.OnItemClickListener;
import com.fenmevik.remote.common.MessageDialogFragment;
import com.fenmevik.remote.common.OnItemLongClickListener;
import com.fenmevik.remote.common.util.FileNameComparator;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.ProgressHelper;
import com.fenmevik.remote.common.util.StorageUtils;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.connection.socket.download.FileDownloadItem;
import com.fenmevik.remote.data.ContentType;
import com.fenmevik.remote.data.PlayerType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SnapshotFragment extends Fragment implements View.OnClickListener, OnItemLongClickListener, OnItemClickListener, AbstractConnection.ConnectionListener<RemoteResponse>, SocketConnection.DownloadListener {

    public static final String TAG = "SnapshotFragment";

    public static SnapshotFragment create() {
        return new SnapshotFragment();
    }

    /**
     * Mirrors the adapter's edit mode; setEditMode keeps the header controls in step with it.
     */
    private boolean isEditMode = false;

    private View emptyView;
    private SnapshotListAdapter adapter;
    private TextView txtSelectedCount;

    private View btnCapture;
    private View btnDelete;
    private View btnDownload;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_snapshot, container, false);
        emptyView = view.findViewById(R.id.empty_view);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        final int spanCount = getResources().getInteger(R.integer.snapshot_grid_columns);
        final int offset = getResources().getDimensionPixelSize(R.dimen.snapshot_grid_spacing);
        final GridLayoutManager lm = new GridLayoutManager(getContext(), spanCount);
        // the header row spans the whole width
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) return spanCount;
                return 1;
            }
        });
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int pos = parent.getChildAdapterPosition(view);
                // Position 0 is the header, which keeps the default empty offsets.
                if (pos == 0) {
                    super.getItemOffsets(outRect, view, parent, state);
                    return;
                }
                // For an image, index = pos - 1. With spanCount 3, pos 5 gives index 4, which is
                // column 1 (a middle column) in the second row. The last row is the last image's
                // row; its index is the item count minus 2, as the count includes the header.
                final boolean isFirstRow = pos - 1 < spanCount;
                final boolean isLastRow = (pos - 1) / spanCount == (state.getItemCount() - 2) / spanCount;
                final boolean isFirstColumn = (pos - 1) % spanCount == 0;
                final boolean isLastColumn = (pos - 1) % spanCount == spanCount - 1;

                // Outer edges get no spacing and inner edges get offset on each side, so two
                // neighbouring cells sit twice offset apart.
                if (isFirstColumn) {
                    outRect.left = 0;
                    outRect.right = offset;
                } else if (isLastColumn) {
                    outRect.left = offset;
                    outRect.right = 0;
                } else {
                    outRect.left = outRect.right = offset;
                }

                if (isFirstRow) {
                    outRect.top = 0;
                    outRect.bottom = offset;
                } else if (isLastRow) {
                    outRect.top = offset;
                    outRect.bottom = 0;
                } else {
                    outRect.top = outRect.bottom = offset;
                }
            }
        });
        // The adapter reads this layout manager's width and span count to size each thumbnail.
        adapter = new SnapshotListAdapter(getContext(), lm);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnItemClickListener(this);

        View headerView = inflater.inflate(R.layout.pnl_snapshot_header, recyclerView, false);

        txtSelectedCount = headerView.findViewById(R.id.txt_selected_count);
        txtSelectedCount.setVisibility(View.GONE);

        btnCapture = headerView.findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(this);

        btnDownload = headerView.findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        btnDownload.setVisibility(View.GONE);

        btnDelete = headerView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);
        btnDelete.setVisibility(View.GONE);

        adapter.setHeaderView(headerView);

        recyclerView.setAdapter(adapter);

        loadSnapshot();

        // Both registrations are matched by removals in onDestroyView.
        ConnectionManager.getInstance().addListener(this);
        ConnectionManager.getInstance().addDownloadListener(this);

        if (savedInstanceState != null) {
            isEditMode = savedInstanceState.getBoolean("isEditMode");
            int[] checkedPositions = savedInstanceState.getIntArray("checkItemPositions");
            if (checkedPositions != null) {
                // Checks are restored before setEditMode below so the header count shows them. If
                // edit mode was off, adapter.setEditMode(false) then clears them.
                for (int pos : checkedPositions) {
                    adapter.setCheckedItemPosition(pos);
                }
            }
        } else {
            isEditMode = false;
        }
        setEditMode(isEditMode);
        adapter.setEditMode(isEditMode);
        adapter.notifyDataSetChanged();

        return view;
    }

    /**
     * Updates only the header: the selected count and the delete and download buttons show in edit
     * mode, and capture is disabled there. Callers set the adapter's mode and notify it
     * separately.
     */
    private void setEditMode(boolean editMode) {
        isEditMode = editMode;
        int count = adapter.getCheckedItemCount();
        txtSelectedCount.setText(String.valueOf(count));
        txtSelectedCount.setVisibility(editMode ? View.VISIBLE : View.GONE);
        btnDelete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        btnDownload.setVisibility(editMode ? View.VISIBLE : View.GONE);

        btnCapture.setEnabled(!editMode);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreDialogs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9002:
                // On return from the pager activity, which onItemClick starts with this request
                // code, the list is reloaded from disk.
                loadSnapshot();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnCapture) {
            // Capture is ignored until the connection's player data is loaded.
            if (!ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER).getLoaded()) return;

            // 스냅샷 캡쳐
            String fileId = String.valueOf(System.currentTimeMillis());
            Command command = new Command("capture", PlayerType.GOM_PLAYER);
            // The file ID sent with the capture command is the current time in milliseconds.
            command.putParam("fileuid", fileId);
            ConnectionManager.getInstance().sendRequest(command);
        } else if (v == btnDelete) {
            showDeleteConfirmDialog();
        } else if (v == btnDownload) {
            // getCheckedItems builds a new list, so clearing the checks when edit mode ends below
            // does not empty the batch handed to the service.
            ArrayList<Snapshot> items = adapter.getCheckedItems();
            if (items != null && items.size() > 0) {
                SnapshotDownloadService.startDownload(getActivity(), items);
            }
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
            setEditMode(false);
        }
    }

    private void showDeleteConfirmDialog() {
        MessageDialogFragment dialog = MessageDialogFragment.create(
                R.string.alert,
                R.string.confirm_delete_snapshot,
                R.string.ok,
                R.string.cancel);
        // restoreDialogs attaches this same listener to a dialog found again under the tag after
        // recreation.
        dialog.setOnClickListener(confirmDeleteDialogListener);
        dialog.show(getFragmentManager(), TAG_DIALOG_CONFIRM_DELETE);
    }

    private static final String TAG_DIALOG_CONFIRM_DELETE = "SnapshotFragment.ConfirmDeleteDialog";

    private DialogInterface.OnClickListener confirmDeleteDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The click can arrive after the fragment is detached; delete runs only while it is
            // added, and only for the positive button.
            if (!isAdded()) return;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    delete();
                    break;
            }
        }
    };

    /**
     * Runs from onActivityCreated so that a confirm dialog shown before recreation calls back into
     * this fragment instance.
     */
    private void restoreDialogs() {
        FragmentManager fm = getFragmentManager();
        MessageDialogFragment dialog = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_CONFIRM_DELETE);
        if (dialog != null && dialog.isAdded()) {
            dialog.setOnClickListener(confirmDeleteDialogListener);
        }
    }

    private void delete() {
        // The checked list is taken once, up front. Each adapter.remove shifts the remaining
        // checks, which does not affect this separate list.
        ArrayList<Snapshot> list = adapter.getCheckedItems();
        for (Snapshot snapshot : list) {
            File file = new File(snapshot.path);
            // The file is removed from storage, then the item from the list, even when the file
            // was already gone.
            if (file.exists()) file.delete();
            adapter.remove(snapshot);
        }
        adapter.setEditMode(false);
        adapter.notifyDataSetChanged();
        setEditMode(false);
        updateEmpty();
    }

    /**
     * Rebuilds the list from the snapshot directory in FileNameComparator order, keeping only
     * names that end in "jpg". listFiles returns null when the directory is missing or unreadable,
     * and the list then stays empty.
     */
    private void loadSnapshot() {
        adapter.clear();

        File dir = StorageUtils.getSnapshotDir();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new FileNameComparator());
            for (File file : files) {
                if (!file.getName().endsWith("jpg")) continue;
                adapter.add(new Snapshot(file.getAbsolutePath()));
            }
        }
        adapter.notifyDataSetChanged();
        updateEmpty();
    }

    @Override
    public void onItemLongClick(int position, View view) {
        // A long click in edit mode does nothing; otherwise it enters edit mode with the pressed
        // item checked.
        if (!isEditMode) {
            adapter.setEditMode(true);
            adapter.toggleCheckedItemPosition(position);
            adapter.notifyDataSetChanged();
            setEditMode(true);
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        if (isEditMode) {
            adapter.toggleCheckedItemPosition(position);
            // Unchecking the last item leaves edit mode; otherwise setEditMode(true) just
            // refreshes the selected count.
            if (adapter.getCheckedItemCount() == 0) {
                adapter.setEditMode(false);
                setEditMode(false);
            } else {
                setEditMode(true);
            }
            adapter.notifyDataSetChanged();
        } else {
            // Outside edit mode a click opens the pager on the full item list at the clicked
            // position.
            Intent intent = SnapshotPagerActivity.createIntent(getContext(), adapter.getItems(), position);
            startActivityForResult(intent, 9002);
        }
    }

    private void updateEmpty() {
        // The empty view shows only while the adapter holds no snapshots.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectFailed(AbstractConnection.ConnectError error) {

    }

    @Override
    public void onDisconnected(boolean graceful) {

    }

    @Override
    public void onResponse(RemoteResponse response) {

    }

    @Override
    public void onDownloadPrepared(BinaryDownloader downloader) {

    }

    /**
     * Progress is shown only for snapshot downloads; other content types pass through untouched.
     */
    @Override
    public void onDownloadStarted(BinaryDownloader downloader) {
        Logger.log(TAG, "download started");
        ContentType contentType = downloader.getContentType();
        if (contentType == ContentType.SNAPSHOT) {
            ProgressHelper.showProgress(this, R.id.view_global_progress, true);
        }
    }

    @Override
    public void onDownloaded(boolean success, BinaryDownloader downloader) {
        Logger.log(TAG, "downloaded : " + success);
        // A failed snapshot download ends the progress view too.
        if (!success) {
            if (downloader.getContentType() == ContentType.SNAPSHOT) {
                ProgressHelper.hideProgress(this, R.id.view_global_progress);
            }
            return;
        }

        ContentType contentType = downloader.getContentType();
        if (contentType == ContentType.SNAPSHOT) {
            ProgressHelper.hideProgress(this, R.id.view_global_progress);

            // The payload names the received file. It is added only if it exists in the snapshot
            // directory and no item already has the same absolute path, so a repeated report does
            // not list it twice.
            FileDownloadItem di = (FileDownloadItem) downloader.getPayload();
            String fileName = di.getFileName();
            if (!StringUtils.isEmpty(fileName)) {
                File dir = StorageUtils.getSnapshotDir();
                File file = new File(dir, fileName);
                if (file.exists()) {
                    boolean found = false;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Snapshot s = adapter.getItem(i);
                        if (s.path.equals(file.getAbsolutePath())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        Snapshot s = new Snapshot(file.getAbsolutePath());
                        // Index 0 puts the received snapshot first in the grid, right after the
                        // header.
                        adapter.add(0, s);
                        adapter.notifyDataSetChanged();
                    }

                    // Runs even when the file was already listed, hiding the empty view if it
                    // still showed.
                    updateEmpty();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GRApplication.getInstance().getTracker().trackScreen(getActivity(), "SnapshotFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listeners added in onCreateView so callbacks stop reaching a fragment that
        // no longer has a view.
        ConnectionManager.getInstance().removeListener(this);
        ConnectionManager.getInstance().removeDownloadListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isEditMode", isEditMode);
        // adapter is null when state is saved before onCreateView has run.
        if (adapter != null) {
            outState.putIntArray("checkItemPositions", adapter.getCheckItemPositions());
        }
    }
}
