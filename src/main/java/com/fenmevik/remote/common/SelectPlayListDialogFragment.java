/*
 * Shows a multi-select list of the audio player's playlists, with an extra first row for creating
 * a new one, and sends the chosen files to the checked playlists. OK sends one addtoplaylist
 * command with the files' parent paths and the playlist indices. The new-playlist row opens an
 * input dialog, makes the name unique against the cached playlists, and sends opentab. The opentab
 * response then appends the playlist to both this list and the ConnectionManager cache. The
 * fragment is registered as a connection listener from onCreate to onDestroy. On recreation it
 * rebuilds from the cache and saved state.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.browse.CheckableOptionAdapter;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.control.browse.OptionItem;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.PlayList;
import com.fenmevik.remote.data.PlayerType;

import java.util.ArrayList;

import org.json.JSONArray;

public class SelectPlayListDialogFragment extends BaseDialogFragment implements AbstractConnection.ConnectionListener<RemoteResponse> {
    private static final String ARG_ITEMS = "items";
    private static final String ARG_PLAYLIST = "playLists";
    private static final String TAG = "PlayListDialogFragment";
    private static final String TAG_DIALOG_NEW_PLAYLIST = "AddToPlayListAction.NewPlayListDialog";

    private CheckableOptionAdapter adapter;
    private ArrayList<Integer> checkedItemPositions;
    private ArrayList<FileItem> items;

    public static SelectPlayListDialogFragment create(ArrayList<PlayList> playLists, ArrayList<FileItem> items) {
        SelectPlayListDialogFragment dialog = new SelectPlayListDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PLAYLIST, playLists);
        args.putParcelableArrayList(ARG_ITEMS, items);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Compares names case-insensitively against the cached audio playlists, so "Rock" counts as
     * existing when "rock" is cached.
     */
    private boolean exist(String name) {
        ConnectionManager m = ConnectionManager.getInstance();
        ContentState contentState = m.getData(PlayerType.GOM_AUDIO);
        if (contentState.playLists != null) {
            for (PlayList playList : contentState.playLists) {
                if (playList.name.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends "(n)" and raises n until the name is free: with "Songs" and "Songs(1)" cached, this
     * returns "Songs(2)".
     */
    private String getAlternativeName(String name, int start) {
        String temp = name + "(" + start + ")";
        if (exist(temp)) {
            start += 1;
            return getAlternativeName(name, start);
        }
        return temp;
    }

    /**
     * An unused name is kept unchanged; a taken one gets the first free numeric suffix.
     */
    private String getPlayListName(String name) {
        if (exist(name)) {
            return getAlternativeName(name, 1);
        }
        return name;
    }

    private void showNewPlayListDialog() {
        // Looking up the tagged fragment first stops a second input dialog from opening while one
        // is already shown.
        InputDialogFragment dialog = (InputDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_NEW_PLAYLIST);
        if (dialog == null) {
            dialog = InputDialogFragment.create(R.string.addtoplaylist_action_new_playlist, "", R.string.playlist_hint, R.string.ok, R.string.cancel);
            dialog.setOnClickListener(new NewPlayListInputListener());
            dialog.show(getFragmentManager(), TAG_DIALOG_NEW_PLAYLIST);
        }
    }

    @Nullable
    @Override
    protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        ArrayList<PlayList> playLists = args.getParcelableArrayList(ARG_PLAYLIST);
        items = args.getParcelableArrayList(ARG_ITEMS);

        if (savedInstanceState != null) {
            // After recreation the cache is used instead of the arguments, because playlists
            // created while the dialog was open exist only in the cache.
            playLists = ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO).playLists;
            items = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
            // Restored positions are re-checked below, and OK is enabled when any are present.
            checkedItemPositions = savedInstanceState.getIntegerArrayList("checkedItemsPositions");
        }

        adapter = new CheckableOptionAdapter(getContext());
        // Row 0 is always the new-playlist action, so each playlist i sits at row i + 1.
        adapter.add(new OptionItem(getString(R.string.addtoplaylist_action_new_playlist), -1));
        if (playLists != null) {
            for (int i = 0; i < playLists.size(); i++) {
                PlayList item = playLists.get(i);
                adapter.add(new OptionItem(item.name, i));
            }
        }

        if (checkedItemPositions != null) {
            for (Integer position : checkedItemPositions) {
                adapter.setChecked(position, true);
            }
            adapter.notifyDataSetChanged();
            if (checkedItemPositions.size() > 0) {
                setPositiveButtonEnabled(true);
            }
        }

        // An input dialog that survived recreation lost its listener together with the old
        // fragment instance, so a fresh one is attached.
        InputDialogFragment dialog = (InputDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_NEW_PLAYLIST);
        if (dialog != null) {
            dialog.setOnClickListener(new NewPlayListInputListener());
        }

        // Registration is needed so onResponse sees the opentab reply; onDestroy removes it again.
        ConnectionManager.getInstance().addListener(this);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectFailed(AbstractConnection.ConnectError error) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ConnectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onDisconnected(boolean byServer) {

    }

    @Override
    public void onResponse(RemoteResponse response) {
        String action = response.getCommand();
        // Responses without a command name are ignored.
        if (StringUtils.isEmpty(action)) return;

        if (response.getTargetApp() == PlayerType.GOM_AUDIO) {
            // An opentab reply confirms that a playlist was created, and its name is appended as a
            // new row.
            if (action.equals("opentab")) {
                String name = (String) response.getParam("name");
                if (adapter != null && !StringUtils.isEmpty(name)) {
                    adapter.add(new OptionItem(name, adapter.getCount()));
                    adapter.notifyDataSetChanged();
                }

                ConnectionManager m = ConnectionManager.getInstance();
                ContentState contentState = m.getData(PlayerType.GOM_AUDIO);
                // Records the new playlist in the cache so exist() and a later recreation see it.
                // A name already present is not added twice, and a missing name not at all.
                if (contentState.playLists != null && !StringUtils.isEmpty(name) && !exist(name)) {
                    PlayList playlist = new PlayList();
                    playlist.name = name;
                    contentState.playLists.add(playlist);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved again because onCreate reads items from the saved state on recreation.
        state.putParcelableArrayList(ARG_ITEMS, items);
        if (adapter != null) {
            state.putIntegerArrayList("checkedItemsPositions", adapter.getCheckedPositions());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.addtoplaylist_action);
        setList(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isAdded()) return;
                // Row 0 opens the name input; any other row toggles its check, and OK stays
                // enabled only while at least one row is checked.
                if (which == 0) {
                    showNewPlayListDialog();
                } else {
                    boolean checked = adapter.isChecked(which);
                    adapter.setChecked(which, !checked);
                    adapter.notifyDataSetChanged();
                    setPositiveButtonEnabled(adapter.getCheckedCount() > 0);
                }
            }
        });
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the isAdded check, so it closes even when nothing
                // is sent.
                dialog.dismiss();

                if (!isAdded()) return;

                JSONArray paths = new JSONArray();
                if (items != null) {
                    for (FileItem item : items) {
                        paths.put(item.parentPath);
                    }
                }
                JSONArray tabs = new JSONArray();
                ArrayList<Integer> positions = adapter.getCheckedPositions();
                for (Integer position : positions) {
                    // Subtracting 1 skips the new-playlist row, so checked rows 1 and 3 send tab
                    // indices "0" and "2".
                    tabs.put(String.valueOf(position - 1));
                }
                Command c = new Command("addtoplaylist", PlayerType.GOM_AUDIO);
                c.putParam("ppathlist", paths);
                c.putParam("tabindices", tabs);
                ConnectionManager.getInstance().sendRequest(c);
                Toast.makeText(getContext(), R.string.playlist_added, Toast.LENGTH_SHORT).show();
            }
        });
        // Checks restored in onCreate keep OK enabled.
        setPositiveButtonEnabled(adapter.getCheckedCount() > 0);
        // Cancel has no listener and only closes the dialog.
        setNegativeButton(R.string.cancel, null);
    }

    class NewPlayListInputListener implements InputDialogFragment.OnInputListener {
        @Override
        public void onInput(DialogInterface d, int which, String input) {
            d.dismiss();

            // The reply to this command arrives later in onResponse, which needs the fragment to
            // still be listening.
            if (!isAdded()) return;

            // Input that is empty or cancelled sends nothing.
            if (which == DialogInterface.BUTTON_POSITIVE && !StringUtils.isEmpty(input)) {
                String playListName = getPlayListName(input);
                Logger.log(TAG, "create playlist : " + playListName);
                Command command = new Command("opentab", PlayerType.GOM_AUDIO);
                command.putParam("name", playListName);
                ConnectionManager.getInstance().sendRequest(command);
            }
        }
    }
}
