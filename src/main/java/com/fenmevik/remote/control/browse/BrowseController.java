/*
 * Lets the user browse files on a remote player by sending "navi" commands through the shared
 * ConnectionManager and showing each matching reply in the given adapter. The constructor
 * registers this object as the adapter's click listener and as a ConnectionManager listener, so
 * release() must be called to unregister it. setDirectory(null), onItemClick and navigateUp send
 * requests. onResponse keeps only "navi" replies for targetApp, parses them into currentDir and
 * calls refreshList, which refills the adapter and notifies the DirectoryListener. parentDir is
 * recorded at click time so that an empty directory can still offer a ".." entry.
 */
package com.fenmevik.remote.control.browse;

import android.view.View;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.OnItemClickListener;
import com.fenmevik.remote.common.RecyclerViewAdapter;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.data.PlayerType;

import java.util.ArrayList;

public class BrowseController implements AbstractConnection.ConnectionListener<RemoteResponse>, OnItemClickListener {

    private FileDirectory currentDir;
    /**
     * Set only in onItemClick to the directory that was shown when a row was clicked; onResponse
     * uses its naviRoot and naviPath for the ".." entry it builds for an empty directory.
     */
    private FileDirectory parentDir;

    private String        fileType;     //  파일 카테고리.
    private PlayerType targetApp;

    /**
     * Gates only navigation on click; the DirectoryListener is still told of every click.
     */
    private boolean itemClickable;
    private boolean showParentEntry;
    /**
     * Reset to 0 whenever a request is sent and recomputed by refreshList, so it reads 0 while a
     * reply is pending.
     */
    private int     fileCount;

    private RecyclerViewAdapter<FileItem, ?> adapter;

    private DirectoryListener listener;

    public interface DirectoryListener {
        void onItemClick(int position, FileItem item, View view);
        void onDirectoryChanged(final FileDirectory dir);
    }

    /**
     * The adapter is used at once, so it must be non-null; creating a controller starts its
     * delivery of connection responses.
     */
    public BrowseController(String type, PlayerType app, RecyclerViewAdapter<FileItem, ?> adp) {
        itemClickable = true;
        showParentEntry = true;
        fileCount = 0;

        fileType = type;
        targetApp = app;

        adapter = adp;
        adapter.setOnItemClickListener(this);

        ConnectionManager.getInstance().addListener(this);
    }

    public void setItemClickable(boolean flag) {
        itemClickable = flag;
    }

    public void setShowParentEntry(boolean flag) {
        showParentEntry = flag;
    }

    public FileDirectory getCurrentDirectory() {
        return currentDir;
    }

    /**
     * Uses the first entry because the parent row is expected at index 0. Returns true once the
     * request is sent, not when the reply arrives. Returns false when nothing is loaded or the
     * first entry is not type 0. Unlike onItemClick, it leaves parentDir and the shown list
     * unchanged.
     */
    public boolean navigateUp()
    {
        if (currentDir == null) { return false; }

        boolean ret = false;
        if ((currentDir.files != null) && (currentDir.files.size() > 0)) {
            FileItem f = currentDir.files.get(0);
            // type 0: the ".." entry leading to the parent
            if (f.type == 0) {
                fileCount = 0;

                Command cmd = buildNaviRequest(f.root, f.remotePath, fileType, targetApp);
                ConnectionManager.getInstance().sendRequest(cmd);

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Before any directory is loaded this answers false. An empty reply never counts as root,
     * because onResponse gives it a type-0 ".." entry.
     */
    public boolean isAtRoot() {
        if (currentDir == null) {
            return false;
        }

        if ((currentDir.files != null) && (currentDir.files.size() > 0)) {
            FileItem f = currentDir.files.get(0);
            if (f.type == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Types 0, 1 and 2 open a directory, and type 3 (a file) does not. Clicks on the
     * add-to-playlist button never navigate, but they still reach the listener together with the
     * view, so it can tell the two apart.
     */
    @Override
    public void onItemClick(int position, View view) {
        FileItem  item = adapter.getItem(position);
        if (view.getId() != R.id.btnAddPlaylist) {
            if (itemClickable) {
                if (item.type == 0
                        || item.type == 2
                        || item.type == 1 )
                {
                    // Empties the list at once so the old rows cannot be clicked while the reply
                    // is pending.
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    parentDir = currentDir;

                    Command cmd = buildNaviRequest(item.root, item.remotePath, fileType, targetApp);
                    ConnectionManager.getInstance().sendRequest(cmd);
                }
            }
        }

        if (listener != null) {
            listener.onItemClick(position, item, view);
        }
    }

    /**
     * A null directory asks the server for the "$(default)" root with an empty path, and the
     * result arrives later through onResponse. A non-null directory is shown directly and no
     * request is sent.
     */
    public void setDirectory(FileDirectory dir) {
        if (dir == null) {
            fileCount = 0;

            Command cmd = buildNaviRequest("$(default)", "", fileType, targetApp);
            ConnectionManager.getInstance().sendRequest(cmd);
        } else {
            currentDir = dir;
            refreshList();
        }
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setListener(DirectoryListener l) {
        listener = l;
    }

    public void release() {
        ConnectionManager.getInstance().removeListener(this);
    }

    /****************************************************************************************
     *  private methods.
     ****************************************************************************************/
    private static Command buildNaviRequest(final String root, final String path, final String type, PlayerType app)
    {
        // onResponse matches replies by this same "navi" command name. root and rpath select the
        // directory, and type limits the listing to fileType.
        Command c = new Command("navi", app);
        c.putParam("root", root);
        c.putParam("rpath", path);
        c.putParam("type", type);

        return c;
    }

    /**
     * Requires a non-null currentDir. The DirectoryListener is notified only after the adapter has
     * been refilled.
     */
    private void refreshList() {
        // fileCount counts the file entries (type 3) in the shown list, not entries the user
        // has picked.
        fileCount = 0;

        adapter.clear();

        if (currentDir.files != null) {
            // Works on a copy so that hiding the parent row does not remove it from
            // currentDir.files, which navigateUp and isAtRoot still read.
            ArrayList<FileItem> items = new ArrayList<>(currentDir.files);

            if (!showParentEntry && items.size()>0) {
                FileItem item = items.get(0);
                if (item.type == 0) {
                    items.remove(item);
                }
            }

            for (FileItem f : items) {
                if (f.type == 3) {
                    ++fileCount;
                }
            }

            adapter.addAll(items);
        }
        // Runs even when files is null, so the cleared list is still drawn.
        adapter.notifyDataSetChanged();

        if (listener != null) {
            listener.onDirectoryChanged(currentDir);
        }
    }

    /****************************************************************************************
     *  Connection observer.
     ****************************************************************************************/
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected(boolean tryReconnect) {
    }

    @Override
    public void onConnectFailed(AbstractConnection.ConnectError error) {
    }

    /**
     * Replies whose command is not "navi", or whose "targetapp" key maps to another PlayerType or
     * to none, are ignored.
     */
    @Override
    public void onResponse(RemoteResponse response) {
        String cmd = response.getCommand();
        if(StringUtils.isEmpty(cmd) || !(cmd.equals("navi"))) {
            return;
        }

        PlayerType app = PlayerType.fromKey(response.getString("targetapp"));
        if(app == null || app != targetApp) {
            return;
        }

        // If parsing yields null, currentDir and the adapter stay as they were, which after a
        // click means an empty list.
        FileDirectory dir = FileDirectory.fromJson(response.getJsonObject("param"));
        if(dir != null) {
            currentDir = dir;

            // An empty directory, for example totalCount 0, gets a single ".." row. That row
            // points to parentDir's location, or to "$(root)" with an empty path when no click has
            // recorded a parent, as after setDirectory(null).
            if (currentDir.totalCount < 1) {
                currentDir.files = new ArrayList<>();

                FileItem item = new FileItem();
                item.type = 0;
                item.fileName = "..";
                item.root = parentDir!=null ? parentDir.naviRoot : "$(root)";
                item.remotePath = parentDir!=null ? parentDir.naviPath : "";
                currentDir.files.add(item);
            }

            refreshList();
        }
    }
}
