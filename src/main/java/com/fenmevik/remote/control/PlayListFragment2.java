/*
 * Shows one remote player's playlist as a swipe-to-delete, drag-to-reorder list, and turns user
 * actions into commands sent through the shared RemoteSession. Two adapters share one
 * RecyclerView: adapter holds the full playlist, and searchAdapter holds filtered copies of its
 * items. isSearching and currentAdapter decide which adapter is shown, so clicks and moves read
 * items from the visible one. The drag helper is attached only while the full list is shown. Taps
 * send a play command, deletes send a remove command, and drags send a new order, each keyed by
 * the item's path.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.HeaderFooterAdapter;
import com.fenmevik.remote.common.ClickableViewHolder;
import com.fenmevik.remote.common.OnItemClickListener;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.PlayItem;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;

import java.util.ArrayList;
import java.util.Collections;

public class PlayListFragment2 extends Fragment implements OnItemClickListener {

    public static final String TAG = "PlayListFragment";

    protected GomApp playerType;
    protected int index;

    protected PlaylistAdapter adapter;
    protected PlaylistAdapter searchAdapter;
    protected PlaylistAdapter currentAdapter;

    private RecyclerView recyclerView;
    private TextView emptyText;
    private View progressView;
    private ItemTouchHelper itemTouchHelper;

    protected boolean isSearching = false;

    /**
     * Audio playlists get a PlayListFragment, which the assignment shows is a subtype of this
     * class, and every other player type gets this class. The player key, index and items travel
     * in the arguments bundle, so they survive the framework recreating the fragment; onCreate and
     * onCreateView read them back under the same keys.
     */
    public static PlayListFragment2 newInstance(GomApp type, int index,
            ArrayList<PlayItem> items) {

        PlayListFragment2 f;

        if (type == GomApp.GOM_AUDIO)
            f = new PlayListFragment();
        else
            f = new PlayListFragment2();

        Bundle bundle = new Bundle();
        bundle.putString("targetApp", type.getKey());
        bundle.putInt("index", index);
        bundle.putParcelableArrayList("playlistItems", items);

        f.setArguments(bundle);
        return f;
    }

    /**
     * Only GOM_PLAYER and GOM_AUDIO change the icon and text; any other player type leaves the
     * empty view as it was. The search flag switches the message from "no items" to "no search
     * result".
     */
    private void updateEmptyView(boolean search) {

        switch (playerType) {

        case GOM_PLAYER:

            emptyText.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_video_empty, 0, 0);

            if (!search)
                emptyText.setText(R.string.no_videos);
            else
                emptyText.setText(R.string.no_search_result);

            break;

        case GOM_AUDIO:

            emptyText.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_audio_empty, 0, 0);

            if (!search)
                emptyText.setText(R.string.no_musics);
            else
                emptyText.setText(R.string.no_search_result);

            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            playerType = GomApp.fromKey(args.getString("targetApp"));
            index = args.getInt("index");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // isSearching is a field, so if the view is rebuilt while a search is active, the search
        // adapter is shown again instead of the full list.
        View rootView = inflater.inflate(R.layout.frg_playlist, container,
                false);

        emptyText = (TextView) rootView.findViewById(R.id.empty);
        emptyText.setVisibility(View.GONE);
        updateEmptyView(false);

        progressView = rootView.findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Initialize item adapter.
        adapter = new PlaylistAdapter(getContext(), playerType);

        Bundle args = getArguments();
        if (args != null) {
            ArrayList<PlayItem> items = args.getParcelableArrayList("playlistItems");

            if (items != null) {
                adapter.addItems(items);
            }
        }

        adapter.setItemClickListener(this);

        // Initialize search item adapter.
        searchAdapter = new PlaylistAdapter(getContext(), playerType);
        searchAdapter.setItemClickListener(this);

        // The drag helper is created each time but attached only outside search, because
        // reordering search results would not match positions in the full playlist.
        ItemMoveCallback itemMoveCallback = new ItemMoveCallback();
        itemTouchHelper = new ItemTouchHelper(itemMoveCallback);

        if (!isSearching) {
            itemTouchHelper.attachToRecyclerView(recyclerView);
            currentAdapter = adapter;
        } else {
            currentAdapter = searchAdapter;
        }

        recyclerView.setAdapter(currentAdapter);

        // Show the empty text.
        if (adapter.getDataCount() == 0)
            emptyText.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Leaves search mode. It reattaches dragging, drops the search results, shows the full adapter
     * again, and sets the empty text to match the full list's count.
     */
    public void showAll() {

        isSearching = false;

        itemTouchHelper.attachToRecyclerView(recyclerView);

        searchAdapter.clearItems();
        currentAdapter = adapter;
        recyclerView.setAdapter(currentAdapter);
        currentAdapter.notifyDataSetChanged();

        updateEmptyView(false);

        if (adapter.getDataCount() == 0)
            emptyText.setVisibility(View.VISIBLE);
        else
            emptyText.setVisibility(View.GONE);

    }

    /**
     * Ignored while searching, and the list is refreshed only when the highlighted position
     * actually changes, which avoids needless full rebinds.
     */
    public void setCurrentPosition(int index) {

        if (adapter != null && !isSearching && adapter.getSelectedPosition() != index) {
            adapter.setSelectedPosition(index);
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Called from ItemMoveCallback.onMove for each step of a drag. The item is read before
     * moveItem shifts the list, so the command names the dragged item and its new index.
     */
    protected void onItemMoved(int from, int to) {

        if (!isAdded() || isSearching)
            return;

        PlayItem item = (PlayItem) currentAdapter.getItem(from);
        currentAdapter.moveItem(from, to);

        onPlayOrderChanged(item, to);
    }


    @Override
    public void onItemClick(int position, View v) {

        Logger.log(TAG, "onItemClick : " + position);

        // The delete button's click reaches here from PlaylistViewHolder; any other view id is
        // treated as a tap on the row, which plays the item.
        switch (v.getId()) {

        case R.id.btn_delete:
            // Swipe
            PlayItem item = (PlayItem) currentAdapter.getItem(position);

            // In the full list the row is removed at once and the remove command is then sent. In
            // search mode the visible list is left unchanged and only the progress view is shown.
            if (!isSearching) {

                currentAdapter.removeItem(position);
                currentAdapter.notifyItemRemoved(position);

            } else {
                showProgress();
            }

            onRemoveItem(item);
            break;
        default:
            // Play
            PlayItem playItem = (PlayItem) currentAdapter.getItem(position);

            playItem(playItem);

            break;
        }
    }

    /**
     * Sends a play command keyed by the item's path, then asks an InvokerFragment parent, if there
     * is one, to refresh its playlist.
     */
    protected void playItem(PlayItem item) {

        if (!isAdded())
            return;

        Command cmd = new Command("playplayitem", playerType);
        cmd.setExtra("ppath", item.path);
        RemoteSession.getInstance().send(cmd);

        // Update the playlist.
        Fragment f = getParentFragment();

        if (f != null && f instanceof InvokerFragment)
            ((InvokerFragment) f).notifyPlaylistUpdated();
    }

    /**
     * The order is the zero-based target position sent as text; dragging from 4 to 1 sends "1".
     */
    protected void onPlayOrderChanged(final PlayItem item, final int to) {

        Command cmd = new Command("changeplayorder", playerType);
        cmd.setExtra("ppath", item.path);
        cmd.setExtra("order", String.valueOf(to));
        RemoteSession.getInstance().send(cmd);
    }

    protected void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    protected void onRemoveItem(final PlayItem item) {

        if (!isAdded())
            return;

        Command cmd = new Command("removeplayitem", playerType);
        cmd.setExtra("ppath", item.path);
        RemoteSession.getInstance().send(cmd);

    }

    /**
     * Filters the full list into searchAdapter. The match is a case-insensitive substring test on
     * album, then artist, then title, then the file name from the path, and checking stops at the
     * first field that matches. Nothing happens if the full list is missing or empty.
     */
    public void search(String term) {

        hideProgress();

        if (adapter == null || adapter.getDataCount() == 0)
            return;

        // Copy items if the searching is first time and the term is blank.
        boolean copyItems = currentAdapter != searchAdapter;

        isSearching = true;

        currentAdapter = searchAdapter;

        // Passing null detaches the drag helper, so rows cannot be reordered during search;
        // setDragEnabled(false) also hides the drag handles when rows are bound.
        itemTouchHelper.attachToRecyclerView(null);

        searchAdapter.setDragEnabled(false);

        // Remove previous results.
        searchAdapter.clearItems();

        // So a blank term on the first search shows every item. A blank term on a later search
        // leaves the results cleared and therefore empty.
        if (copyItems && StringUtils.isBlank(term))
            searchAdapter.addItems(adapter.getItems());

        recyclerView.setAdapter(currentAdapter);

        if (!StringUtils.isBlank(term)) {

            term = term.toLowerCase();

            for (int i = 0; i < adapter.getDataCount(); i++) {

                PlayItem item = (PlayItem) adapter.getItem(i);
                boolean match = false;

                if (!StringUtils.isBlank(item.album)
                        && item.album.toLowerCase().contains(term))
                    match = true;

                if (!match && !StringUtils.isBlank(item.artist)
                        && item.artist.toLowerCase().contains(term))
                    match = true;

                if (!match && !StringUtils.isBlank(item.title)
                        && item.title.toLowerCase().contains(term))
                    match = true;

                if (!match && !StringUtils.isBlank(item.path)) {

                    String lastSegment = VersionUtils.getFileName(item.path);
                    if (!StringUtils.isBlank(lastSegment)
                            && lastSegment.toLowerCase().contains(term))
                        match = true;
                }

                // Add the matching item.
                if (match)
                    searchAdapter.addItem(item);
            }

            searchAdapter.notifyDataSetChanged();
        }

        updateEmptyView(true);

        if (searchAdapter.getDataCount() == 0)
            emptyText.setVisibility(View.VISIBLE);
        else
            emptyText.setVisibility(View.GONE);

    }

    public void selectItemByPath(String path) {

        if (adapter == null || isSearching || StringUtils.isBlank(path))
            return;

        int selIndex = -1;

        for (int i = 0; i < adapter.getDataCount(); i++) {

            PlayItem item = (PlayItem) adapter.getItem(i);

            if (item.path.equals(path)) {
                selIndex = i;
                break;
            }
        }

        if (adapter.getSelectedPosition() != selIndex) {
            adapter.setSelectedPosition(selIndex);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row holder whose root view is a SwipeLayout that pulls out a delete button; the casts assume
     * item_playlist's root is a SwipeLayout.
     */
    static class PlaylistViewHolder extends ClickableViewHolder {

        public TextView titleText;
        public TextView descText;
        public TextView timeText;

        public View dragHandle;
        public View deleteButton;

        public SwipeLayout swipeLayout;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            // Swipe menu
            swipeLayout = (SwipeLayout) itemView;
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.setClickToClose(true);

            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            descText = (TextView) itemView.findViewById(R.id.txt_desc);
            timeText = (TextView) itemView.findViewById(R.id.btn_drag_handle_with_time);

            dragHandle = itemView.findViewById(R.id.btn_drag_handle);
            deleteButton = itemView.findViewById(R.id.btn_delete);

            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // A tap on the row is forwarded only while the swipe menu is closed, so tapping an
            // open row closes it (setClickToClose) instead of playing it. Delete button clicks are
            // always forwarded.
            if (view == swipeLayout && swipeLayout.getOpenStatus() == SwipeLayout.Status.Close)
                super.onClick(view);
            else if (view == deleteButton)
                super.onClick(view);
        }
    }

    /**
     * Shared by the full list and the search results. selectedPosition is -1 when no row is
     * highlighted, and dragEnabled only affects how drag affordances are drawn.
     */
    static class PlaylistAdapter extends HeaderFooterAdapter {

        LayoutInflater inflater;
        int selectedPosition = -1;
        boolean dragEnabled = true;
        GomApp playerType;

        PlaylistAdapter(Context context, GomApp type) {
            this.inflater = LayoutInflater.from(context);
            this.playerType = type;
        }

        @Override
        public ClickableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return createPlaylistViewHolder(parent, viewType);
        }

        /**
         * Shifts the item with adjacent swaps so the items between move by one place. Moving 1 to
         * 3 in [A,B,C,D]: swap 1 and 2 gives [A,C,B,D], then swap 2 and 3 gives [A,C,D,B].
         */
        public void moveItem(int from, int to) {
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }

            notifyItemMoved(from, to);
        }

        @Override
        public void bindItemViewHolder(ClickableViewHolder holder, int position) {
            bindPlaylistItem((PlaylistViewHolder) holder, position);
        }

        public void bindPlaylistItem(PlaylistViewHolder holder, int position) {

            PlayItem item = (PlayItem) getItem(position);

            // The title falls back from title to album to the path's file name, and finally to an
            // empty string.
            if (!StringUtils.isBlank(item.title))
                holder.titleText.setText(item.title);
            else if (!StringUtils.isBlank(item.album))
                holder.titleText.setText(item.album);
            else if (!StringUtils.isBlank(item.path)) {
                String title = VersionUtils.getFileName(item.path);
                holder.titleText.setText(title);
            } else
                holder.titleText.setText("");

            // Video rows show a separate drag handle and nothing else. Audio rows hide that handle
            // and show the time, with the drag icon drawn on it, plus the artist line.
            switch (playerType) {

            case GOM_PLAYER:

                if (dragEnabled)
                    holder.dragHandle.setVisibility(View.VISIBLE);
                else
                    holder.dragHandle.setVisibility(View.GONE);

                holder.timeText.setVisibility(View.GONE);
                holder.descText.setVisibility(View.GONE);

                break;
            case GOM_AUDIO:
                // INVISIBLE rather than GONE keeps the handle's space in the row layout.
                holder.dragHandle.setVisibility(View.INVISIBLE);

                holder.timeText.setVisibility(View.VISIBLE);

                if (dragEnabled)
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_drag_handle, 0, 0);
                else
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                String timeText = item.time;

                // An all-zero time is hidden, and a zero hour part is dropped: "00:03:25" becomes
                // "03:25", while "01:02:03" stays unchanged.
                if (StringUtils.isBlank(timeText) || timeText.equals("00:00:00"))
                    timeText = "";
                else if (timeText.startsWith("00:"))
                    timeText = timeText.substring(3);

                holder.timeText.setText(timeText);

                // Set the artist name.
                holder.descText.setVisibility(View.VISIBLE);
                holder.descText.setText(item.artist);

                break;
            }

            // Every bind resets the selected state, so recycled rows do not keep an old highlight.
            holder.titleText.setSelected(selectedPosition == position);

        }

        public void setDragEnabled(boolean enabled) {
            dragEnabled = enabled;
        }

        public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {

            View v = inflater.inflate(R.layout.item_playlist, parent, false);
            return new PlaylistViewHolder(v);
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

    }

    public class ItemMoveCallback extends ItemTouchHelper.SimpleCallback {

        public ItemMoveCallback() {
            // Drag directions 3 are ItemTouchHelper.UP (1) combined with DOWN (2), and the swipe
            // direction 0 turns off the helper's own swiping, which is left to SwipeLayout.
            super(3, 0);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                RecyclerView.ViewHolder target) {

            // Closes the row's swipe menu so a half-open delete button does not move along with
            // the dragged row.
            if (source instanceof PlaylistViewHolder)
                ((PlaylistViewHolder) source).swipeLayout.close();

            Logger.log("PlayListFragment", "onMove");

            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();

            onItemMoved(from, to);

            // Returning true tells ItemTouchHelper the move happened, so it keeps dragging from
            // the new position.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }

}
