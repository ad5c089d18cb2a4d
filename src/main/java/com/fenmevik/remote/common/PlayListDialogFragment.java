/*
 * Shows a checklist of the GOM_AUDIO app's playlists, with a row for creating a new one, and sends
 * the chosen files to the checked playlists. onCreate builds the CheckListAdapter from the
 * arguments, or from session state after recreation, restores checks and registers with
 * RemoteSession. Row taps toggle checks, and OK sends an "addtoplaylist" command with the files'
 * parent paths and the playlist indices. The new-playlist row opens an InputDialogFragment whose
 * listener sends "opentab". onMessage then handles the matching "opentab" message by adding a row
 * and a Playlist to the shared session state, until onDestroy unregisters the listener.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.control.browse.CheckListAdapter;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.control.browse.ListItem;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.MediaInfo;
import com.fenmevik.remote.data.Playlist;
import com.fenmevik.remote.net.Connection;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;
import com.fenmevik.remote.net.command.CommandMessage;

import java.util.ArrayList;

import org.json.JSONArray;

public class PlayListDialogFragment extends BaseAlertDialogFragment implements Connection.ConnectionListener<CommandMessage> {

    /**
     * Adapter positions restored from saved state. Row 0 is the new-playlist row, so position p
     * means playlist index p - 1.
     */
    private ArrayList<Integer> checkedPositions;
    private CheckListAdapter listAdapter;
    /**
     * Files to add, taken from the arguments or from saved state; only their parentPath is sent.
     */
    private ArrayList<FileItem> items;

    public static PlayListDialogFragment newInstance(ArrayList<Playlist> items,
            ArrayList<FileItem> selectedItems) {
        PlayListDialogFragment fr = new PlayListDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("playLists", items);
        args.putParcelableArrayList("items", selectedItems);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Appends an index only on a clash, so a free name comes back unchanged.
     */
    private String makeUniqueName(String name) {
        return playListExists(name) ? makeIndexedName(name, 1) : name;
    }

    /**
     * Tries indices upward until a name is free; for example, if "Mix" and "Mix(1)" exist,
     * makeUniqueName("Mix") returns "Mix(2)". The comparison is case-insensitive through
     * playListExists.
     */
    private String makeIndexedName(String name, int idx) {
        final String newName = name + '(' + idx + ')';
        boolean exists = playListExists(newName);
        return exists ? makeIndexedName(name, idx + 1) : newName;
    }

    /**
     * The tag lookup keeps a second input dialog from opening while one is already shown.
     */
    private void showNewPlayListDialog() {
        InputDialogFragment fragment = (InputDialogFragment) getFragmentManager().findFragmentByTag(
                "AddToPlayListAction.NewPlayListDialog");
        if (fragment == null) {
            fragment = InputDialogFragment.newInstance(
                    R.string.new_playlist, "", R.string.new_playlist_hint, R.string.ok,
                    R.string.cancel);
            fragment.setInputListener(new OnNewPlayListListener());
            fragment.show(getFragmentManager(), "AddToPlayListAction.NewPlayListDialog");
        }
    }

    /**
     * Checks the live session state rather than the argument list, so playlists added in onMessage
     * count. A null items list counts as no match.
     */
    private boolean playListExists(String name) {
        MediaInfo mediaInfo = RemoteSession.getInstance().selectState(GomApp.GOM_AUDIO);
        if (mediaInfo.items != null) {
            for (Playlist playList : mediaInfo.items) {
                if (playList.name.equalsIgnoreCase(name))
                    return true;
            }
        }
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // The dialog body is the checklist passed to setItems in onViewCreated, so no content view
        // is built here.
        return null;
    }

    @Override
    public void onNetworkEvent(Connection.ConnectError error) {
    }

    @Override
    public void onMessage(CommandMessage message) {
        final String command = message.getCommand();
        // Ignores every message except a GOM_AUDIO "opentab" command, which is what
        // OnNewPlayListListener sends.
        if (StringUtils.isBlank(command)
                || message.getTargetApp() != GomApp.GOM_AUDIO
                || !command.equals("opentab")) {
            return;
        }

        String newPlayListName = (String) message.getParam("name");

        if (listAdapter != null && !StringUtils.isBlank(newPlayListName)) {
            listAdapter.add(new ListItem(newPlayListName, listAdapter.getCount()));
            listAdapter.notifyDataSetChanged();
        }

        MediaInfo mediaInfo = RemoteSession.getInstance().selectState(GomApp.GOM_AUDIO);
        // The existence check stops a repeated message from adding the same Playlist to the
        // session state twice.
        if (mediaInfo.items != null && !StringUtils.isBlank(newPlayListName)
                && !playListExists(newPlayListName)) {
            Playlist pl = new Playlist();
            pl.name = newPlayListName;
            mediaInfo.items.add(pl);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Playlist> playLists;
        Bundle args = getArguments();
        playLists = args.getParcelableArrayList("playLists");
        items = args.getParcelableArrayList("items");

        // After recreation, playlists come from the session state instead of the arguments, since
        // onMessage may have added playlists since the dialog was first created.
        if (savedInstanceState != null) {
            playLists = RemoteSession.getInstance().selectState(GomApp.GOM_AUDIO).items;
            items = savedInstanceState.getParcelableArrayList("items");
            checkedPositions = savedInstanceState.getIntegerArrayList("checkedItemsPositions");
        }

        listAdapter = new CheckListAdapter(getContext());
        // Row 0 carries index -1; playlist i is added as row i + 1 with index i.
        listAdapter.add(new ListItem(getString(R.string.new_playlist), -1));
        if (playLists != null) {
            final int count = playLists.size();
            for (int i = 0; i < count; i++) {
                final Playlist pl = playLists.get(i);
                listAdapter.add(new ListItem(pl.name, i));
            }
        }

        if (checkedPositions != null) {
            for (int pos : checkedPositions) {
                listAdapter.setChecked(pos, true);
            }
            listAdapter.notifyDataSetChanged();
            // Restored checks re-enable OK, because onViewCreated enables it only when the checked
            // count is above zero.
            if (checkedPositions.size() > 0)
                setPositiveButtonEnabled(true);
        }

        InputDialogFragment fragment = (InputDialogFragment) getFragmentManager().findFragmentByTag(
                "AddToPlayListAction.NewPlayListDialog");
        // An input dialog that survived recreation still holds a listener bound to the old
        // fragment instance, so a new one is attached to this instance.
        if (fragment != null) {
            fragment.setInputListener(new OnNewPlayListListener());
        }

        // Registering lets onMessage see the "opentab" messages; onDestroy removes the listener.
        RemoteSession.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RemoteSession.getInstance().removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved items and checks are read back in onCreate under the same keys.
        outState.putParcelableArrayList("items", items);
        if (listAdapter != null)
            outState.putIntegerArrayList("checkedItemsPositions", listAdapter.getCheckedPositions());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.add_to_playlist);

        setItems(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isAdded()) {
                    // Row 0 opens the new-playlist dialog instead of toggling; any other row
                    // toggles its check, and OK stays enabled while at least one row is checked.
                    if (which == 0) {
                        showNewPlayListDialog();
                    } else {
                        boolean prevChecked = listAdapter.isChecked(which);
                        listAdapter.setChecked(which, !prevChecked);
                        listAdapter.notifyDataSetChanged();
                        setPositiveButtonEnabled(listAdapter.getCheckedCount() > 0);
                    }
                }
            }
        });

        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // isAdded guards against the fragment being detached by the time the click
                // arrives.
                if (isAdded()) {
                    JSONArray fileListJSONArray = new JSONArray();
                    if (items != null) {
                        for (FileItem fileItem : items) {
                            fileListJSONArray.put(fileItem.parentPath);
                        }
                    }

                    JSONArray posJSONArray = new JSONArray();
                    ArrayList<Integer> checkedItems = listAdapter.getCheckedPositions();
                    for (int pos : checkedItems) {
                        // Shifts each position past the new-playlist row and sends it as a string;
                        // for example, checked rows 1 and 3 become "0" and "2".
                        posJSONArray.put(String.valueOf(pos - 1));
                    }
                    Command addCommand = new Command("addtoplaylist",
                            GomApp.GOM_AUDIO);
                    addCommand.setExtra("ppathlist", fileListJSONArray);
                    addCommand.setExtra("tabindices", posJSONArray);
                    RemoteSession.getInstance().sendCommand(addCommand);
                    // The toast appears right after sending, without waiting for any reply.
                    Toast.makeText(getContext(), R.string.alert_playlist_added, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Stays disabled until at least one playlist row is checked; checks restored in onCreate
        // keep it enabled.
        setPositiveButtonEnabled(listAdapter.getCheckedCount() > 0);
        setNegativeButton(R.string.cancel, null);
    }

    class OnNewPlayListListener implements InputDialogFragment.InputListener {

        @Override
        public void onInput(DialogInterface dialog, int which,
                String input) {
            dialog.dismiss();

            // Cancel or any other button closes the dialog without creating anything.
            if (!isAdded() || which != DialogInterface.BUTTON_POSITIVE)
                return;

            if (!StringUtils.isBlank(input)) {
                // Only the command is sent here; the local list and the session state change
                // later, when onMessage handles the "opentab" message.
                String name = makeUniqueName(input);
                Logger.log("PlayListDialogFragment", "create playlist : " + name);
                Command cmd = new Command("opentab", GomApp.GOM_AUDIO);
                cmd.setExtra("name", name);
                RemoteSession.getInstance().sendCommand(cmd);
            }
        }

    }
}
