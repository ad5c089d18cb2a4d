/*
 * Shows a media player's playlist in a RecyclerView and sends play, delete and reorder requests
 * for its items through ConnectionManager as Command objects keyed by file path. Two adapters
 * share one list view: adapter always holds the full playlist, searchAdapter holds filtered
 * matches, and currentAdapter points at whichever is attached. search() and cancelSearch() switch
 * between them, and drag reordering through TouchHelper is attached only while the full list
 * shows. Create instances through create() so that onCreate reads the target app and onCreateView
 * seeds the list from the arguments. Before onCreateView runs, adapter is null, so setItems,
 * search and setSelection do nothing.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.OnItemClickListener;
import com.fenmevik.remote.common.RecyclerViewAdapter;
import com.fenmevik.remote.common.RecyclerViewHolder;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.data.PlayListItem;
import com.fenmevik.remote.data.PlayerType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 영상 및 음악 플레이어의 플레이 목록을 표시하는 탭 프래그먼트
 * 음악용은 GomAudioPlayListFragment 가 사용됨
 */
public class PlayListFragment extends Fragment implements OnItemClickListener {
	public static final String TAG = "PlayListFragment";
	/**
	 * Bundle keys written by create() and read back in onCreate (app, index) and onCreateView
	 * (items).
	 */
	public static final String ARG_TARGET_APP = "targetApp";
	public static final String ARG_INDEX = "index";
	public static final String ARG_PLAYLIST_ITEMS = "playlistItems";
	/**
	 * True from search() until cancelSearch(); while set, moveItem and both setSelection overloads
	 * return early, and deleting shows the progress bar instead of removing the row locally.
	 */
	protected boolean isSearchMode = false;
	protected PlayerType targetApp;
	protected int index;
	private TextView emptyView;
	private View progress;
	private RecyclerView recyclerView;
	private ItemTouchHelper itemTouchHelper;

	protected PlayListAdapter adapter;        // 플레이 목록 전체, 검색이 시작되건 않되건 전체 데이터를 가지고 있음
	protected PlayListAdapter searchAdapter;  // 검색 결과를 가지고 있음
	protected PlayListAdapter currentAdapter; // 현재 화면에 보여줄 아답터

	/**
	 * GOM_AUDIO gets the audio subclass and every other type gets this class. targetApp must be
	 * non-null because getKey() is called on it. A null items list is stored as is, and
	 * onCreateView then starts with an empty list.
	 */
	public static PlayListFragment create(PlayerType targetApp, int index, @Nullable ArrayList<PlayListItem> items) {
		PlayListFragment fragment;
		if (targetApp == PlayerType.GOM_AUDIO) {
			fragment = new GomAudioPlayListFragment();
		} else {
			fragment = new PlayListFragment();
		}

		Bundle args = new Bundle();
		args.putString(ARG_TARGET_APP, targetApp.getKey());
		args.putInt(ARG_INDEX, index);
		args.putParcelableArrayList(ARG_PLAYLIST_ITEMS, items);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only GOM_PLAYER and GOM_AUDIO are handled; for any other type the empty view keeps its
	 * previous icon and text. searched selects the no-result message over the type's own
	 * empty-list hint.
	 */
	private void setEmptyText(boolean searched) {
		switch (targetApp) {
			case GOM_PLAYER:
				emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_ghost_video, 0, 0);
				if (searched) {
					emptyView.setText(R.string.noSearchResult);
				} else {
					emptyView.setText(R.string.pullDownToRefreshList);
				}
				break;
			case GOM_AUDIO:
				emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_ghost_audio, 0, 0);
				if (searched) {
					emptyView.setText(R.string.noSearchResult);
				} else {
					emptyView.setText(R.string.noPlayListForAudio);
				}

				break;
		}

	}

	private void setEmptyView(int visibility) {
		if (emptyView != null) {
			emptyView.setVisibility(visibility);
		}
	}

	/**
	 * Reverses search(): drag is reattached, search results are dropped and the full adapter is
	 * shown again with the empty view recomputed. It uses views created in onCreateView, so it
	 * must run after that.
	 */
	public void cancelSearch() {
		// 검색모드를 취소하고 전체목록 모드로 전환한다.

		isSearchMode = false;

		itemTouchHelper.attachToRecyclerView(recyclerView);
		searchAdapter.clear();
		currentAdapter = adapter;
		recyclerView.setAdapter(currentAdapter);
		adapter.notifyDataSetChanged();

		setEmptyText(false);
		if (adapter.getCount() == 0) {
			setEmptyView(View.VISIBLE);
		} else {
			setEmptyView(View.GONE);
		}
	}

	protected void hideProgress() {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Skipped in search mode so positions in the filtered list never reorder the full list. Only
	 * the local list changes here; the server is told once, when the drag ends.
	 */
	protected void moveItem(int from, int to) {
		if (!isAdded()) {
			// fragment 가 제거된 경우 무시
			return;
		}
		if (isSearchMode) {
			return;
		}
		currentAdapter.moveItem(from, to);

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// targetApp must be set here before onCreateView, because the adapters and setEmptyText
		// switch on it.
		Bundle args = getArguments();
		if (args != null) {
			targetApp = PlayerType.fromKey(args.getString(ARG_TARGET_APP));
			index = args.getInt(ARG_INDEX);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_listview, container, false);

		emptyView = root.findViewById(R.id.emptyView);
		setEmptyView(View.GONE);
		setEmptyText(false);

		progress = root.findViewById(R.id.progressBar);
		// The progress bar starts hidden and is shown only while a delete from the search results
		// is pending.
		progress.setVisibility(View.GONE);

		recyclerView = root.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// 플레이 아이템 목록 생성
		adapter = new PlayListFragment.PlayListAdapter(getContext(), targetApp);
		// The list is seeded from the arguments only when the view is created; later updates
		// arrive through setItems.
		Bundle args = getArguments();
		if (args != null) {
			ArrayList<PlayListItem> items = args.getParcelableArrayList(ARG_PLAYLIST_ITEMS);
			if (items != null) {
				adapter.addAll(items);
			}
		}
		adapter.setOnItemClickListener(this);

		// 검색용 아답터 생성
		searchAdapter = new PlayListFragment.PlayListAdapter(getContext(), targetApp);
		searchAdapter.setOnItemClickListener(this);

		// Drag and Drop 이벤트 핸들러 부착하기
		itemTouchHelper = new ItemTouchHelper(new TouchHelper());

		// isSearchMode is a field, so if the view is rebuilt during a search the new, still empty
		// search adapter is attached and drag stays off.
		if (!isSearchMode) {
			itemTouchHelper.attachToRecyclerView(recyclerView);
			currentAdapter = adapter;
		} else {
			currentAdapter = searchAdapter;
		}
		recyclerView.setAdapter(currentAdapter);

		// The empty view was hidden above and is shown only when the seeded list has no items.
		if (adapter.getCount() == 0) {
			setEmptyView(View.VISIBLE);
		}

		return root;
	}

	@Override
	public void onItemClick(int position, View view) {
		Logger.log(TAG, "onItemClick : " + position);
		// The delete icon's click reaches here through the view holder. The item is read before
		// any removal so its path can still be sent.
		if (view.getId() == R.id.deleteIcon) {
			// 항목 삭제
			PlayListItem selectedFile = currentAdapter.getItem(position);
			// Removing locally is safe in the full list because positions match the server order.
			// In search mode the filtered row stays and only progress is shown.
			if (!isSearchMode) {
				// 검색모드가 아니면 즉시 삭제 애니메이션을 하고 응답 기다리지 않음
				currentAdapter.remove(position);
				currentAdapter.notifyItemRemoved(position);
			} else {
				showProgress();
			}
			onItemDelete(selectedFile);
		} else {
			// 재생하기
			PlayListItem selectedFile = currentAdapter.getItem(position);
			onItemPlay(selectedFile);
		}
	}

	protected void onItemDelete(PlayListItem file) {
		if (!isAdded()) {
			// fragment 가 제거된 경우 무시
			return;
		}
		// The server identifies the item by its path in the ppath parameter.
		Command command = new Command("removeplayitem", targetApp);
		command.putParam("ppath", file.path);
		ConnectionManager.getInstance().sendRequest(command);
	}

	/**
	 * Called by TouchHelper when a drag ends, with newIndex as the adapter position where the item
	 * was dropped.
	 */
	protected void onItemMove(PlayListItem file, int newIndex) {
		Command command = new Command("changeplayorder", targetApp);
		command.putParam("ppath", file.path);
		command.putParam("order", String.valueOf(newIndex));
		ConnectionManager.getInstance().sendRequest(command);
	}

	protected void onItemPlay(PlayListItem file) {
		if (!isAdded()) {
			// fragment 가 제거된 경우 무시
			return;
		}
		Command command = new Command("playplayitem", targetApp);
		command.putParam("ppath", file.path);
		ConnectionManager.getInstance().sendRequest(command);

		// 부모 fragment 에 play 명령을 했음을 알려준다.
		Fragment parentFragment = getParentFragment();
		// The parent is told a play was requested only if it is a GomAppInvokerDelegateFragment;
		// other parents are ignored.
		if (parentFragment != null && parentFragment instanceof GomAppInvokerDelegateFragment) {
			((GomAppInvokerDelegateFragment) parentFragment).setPlayFileRequested();
		}
	}

	public void search(String keyword) {

		// Progress is hidden first, which ends any pending search-mode delete indicator even if
		// the search itself returns early.
		hideProgress();
		// 검색 수행

		if (adapter == null) {
			return;
		}

		// With an empty full list, search mode is never entered, so the empty-list message stays.
		if (adapter.getCount() == 0) {
			return;
		}

		// True on the first search after the full list was shown. Later searches reuse the same
		// search adapter. Only an empty keyword shows the full list there.
		boolean fromFullList = (currentAdapter != searchAdapter);
		isSearchMode = true;
		currentAdapter = searchAdapter;     // 현재 리스트 아답터를 searchAdapter로 전환
		// Detaching with null removes drag handling, so rows in the filtered list cannot be
		// reordered.
		itemTouchHelper.attachToRecyclerView(null); // 검색 중에는 드래그를 사용하지 않음

		// Search results never show the now-playing check mark or icon.
		searchAdapter.setShowCheckMark(false);
		searchAdapter.clear();

		if (fromFullList && StringUtils.isEmpty(keyword)) {
			// 이전에 검색하지 않은 새로운 검색이고 검색어가 없으면, 전체 목록을 추가한다.
			searchAdapter.addAll(adapter.getItems());
		}
		recyclerView.setAdapter(searchAdapter);

		// A later empty keyword leaves the cleared adapter empty, so the no-result text is shown.
		if (!StringUtils.isEmpty(keyword)) {
			// valid keyword. Find all matching items from adapter
			keyword = keyword.toLowerCase();

			// Fields are checked in order (title, artist, name, then the file name from the path),
			// and the first match stops further checks. For example, keyword "Live" becomes "live"
			// and matches title "Alive", so the artist and path are not examined.
			for (int i = 0; i < adapter.getCount(); ++i) {
				PlayListItem item = adapter.getItem(i);
				boolean found = false;

				if (!StringUtils.isEmpty(item.title) && item.title.toLowerCase().contains(keyword)) {
					// 1. 미디어 제목에 검색어가 있으면 이것을 표시함
					found = true;
				}
				if (!found && !StringUtils.isEmpty(item.artist) && item.artist.toLowerCase().contains(keyword)) {
					// 아티스트 값 검색
					found = true;
				}
				if (!found && !StringUtils.isEmpty(item.name) && item.name.toLowerCase().contains(keyword)) {
					found = true;
				}
				if (!found && !StringUtils.isEmpty(item.path)) {
					// 2. 경로의 파일명에 검색어가 있으면 이것을 표시함
					String filename = VersionUtils.getFileName(item.path);

					if (!StringUtils.isEmpty(filename) && filename.toLowerCase().contains(keyword)) {
						found = true;
					}
				}
				if (found) {
					searchAdapter.add(item);
				}
			}
			// Notified once after all additions rather than per item.
			searchAdapter.notifyDataSetChanged();
		}

		// The no-result text is set even when matches exist, and only visibility decides whether
		// it is seen.
		setEmptyText(true);
		if (searchAdapter.getCount() == 0) {
			setEmptyView(View.VISIBLE);
		} else {
			setEmptyView(View.GONE);
		}
	}

	/**
	 * Replaces only the full list; any current search results are left as they were. Ignored
	 * before onCreateView.
	 */
	public void setItems(ArrayList<PlayListItem> items) {
		if (adapter != null) {
			adapter.clear();
			if (items != null) {
				adapter.addAll(items);
			}
			if (adapter.getCount() == 0) {
				setEmptyView(View.VISIBLE);
			} else {
				setEmptyView(View.GONE);
			}
		}
	}

	/**
	 * The highlight moves to the first item whose path equals filePath, or is cleared (-1) when
	 * none matches. For example, a match at row 3 sets selectedPosition to 3 and rebinding
	 * highlights that title.
	 */
	public void setSelection(String filePath) {
		if (adapter == null) {
			return;
		}

		if (isSearchMode) {
			return;
		}

		if (StringUtils.isEmpty(filePath)) {
			return;
		}

		int selectedPosition = -1;

		for (int i = 0; i < adapter.getCount(); ++i) {
			if (adapter.getItem(i).path.equals(filePath)) {
				selectedPosition = i;
				break;
			}
		}

		if (adapter.getSelectedPosition() != selectedPosition) {
			adapter.setSelectedPosition(selectedPosition);
			adapter.notifyDataSetChanged();
		}
	}

	protected void showProgress() {
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The index is applied without a range check; a value with no matching row highlights nothing.
	 */
	public void setSelection(int index) {
		if (adapter == null) {
			return;
		}

		if (isSearchMode) {
			return;
		}

		if (adapter.getSelectedPosition() != index) {
			adapter.setSelectedPosition(index);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The item layout's root must be a SwipeLayout. Only the delete icon gets an explicit click
	 * listener here.
	 */
	static class PlayListItemViewHolder extends RecyclerViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public TextView timeView;
		public SwipeLayout swipeLayout;
		public View checkView;
		public View deleteView;

		public PlayListItemViewHolder(View itemView) {
			super(itemView);

			swipeLayout = (SwipeLayout) itemView;
			swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			swipeLayout.setClickToClose(true);

			titleView = itemView.findViewById(R.id.title);
			subtitleView = itemView.findViewById(R.id.subtitle);
			timeView = itemView.findViewById(R.id.thumbnail);
			checkView = itemView.findViewById(R.id.check);

			deleteView = itemView.findViewById(R.id.deleteIcon);
			deleteView.setOnClickListener(this);
		}

		/**
		 * Row taps are forwarded only when the swipe layout is closed, so a tap that closes an
		 * open row does not also play it. Delete icon taps are always forwarded.
		 */
		@Override
		public void onClick(View view) {
			if ((view == swipeLayout && swipeLayout.getOpenStatus() == SwipeLayout.Status.Close)
					|| (view == deleteView)) {
				super.onClick(view);
			}
		}
	}

	static class PlayListAdapter extends RecyclerViewAdapter<PlayListItem, PlayListItemViewHolder> {
		LayoutInflater inflater;
		PlayerType targetApp;
		/**
		 * -1 means no row is highlighted; otherwise it is a position in this adapter's list.
		 */
		int selectedPosition = -1;
		/**
		 * True by default; search() turns it off on the search adapter.
		 */
		boolean showCheckMark = true;

		PlayListAdapter(Context context, PlayerType targetApp) {
			this.inflater = LayoutInflater.from(context);
			this.targetApp = targetApp;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public void setSelectedPosition(int i) {
			selectedPosition = i;
		}

		public void setShowCheckMark(boolean show) {
			showCheckMark = show;
		}

		@Override
		public PlayListItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.view_playlist_item, parent, false);
			return new PlayListItemViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(PlayListItemViewHolder holder, int position) {
			PlayListItem item = getItem(position);

			// Title 표시
			if (!StringUtils.isEmpty(item.name)) {
				holder.titleView.setText(item.name);
			} else if (!StringUtils.isEmpty(item.title)) {
				holder.titleView.setText(item.title);
			} else if (!StringUtils.isEmpty(item.path)) {
				String filename = VersionUtils.getFileName(item.path);
				holder.titleView.setText(filename);
			} else {
				holder.titleView.setText("");
			}

			// 레이아웃 및 부가 정보 표시(아티스트, 재생시간, 선택표시)
			switch (targetApp) {
				case GOM_PLAYER:
					// 영상 플레이 목록은 Artist 와 Duration 표시 안함, 체크마크 표시
					if (showCheckMark) {
						holder.checkView.setVisibility(View.VISIBLE);
					} else {
						holder.checkView.setVisibility(View.GONE);
					}
					holder.timeView.setVisibility(View.GONE);
					holder.subtitleView.setVisibility(View.GONE);
					break;
				case GOM_AUDIO:
					// 음악 플레이 목록은 Artist 와 Duration 표시
					holder.checkView.setVisibility(View.INVISIBLE);
					holder.timeView.setVisibility(View.VISIBLE);
					if (showCheckMark) {
						holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_play_color, 0, 0);
					} else {
						holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}

					// A zero hour is dropped: "00:03:45" shows "03:45", "01:02:03" is unchanged,
					// and "00:00:00" or an empty value shows nothing.
					String dt = item.duration;
					if (StringUtils.isEmpty(dt) || dt.equals("00:00:00")) {
						dt = "";
					} else if (dt.startsWith("00:")) {
						dt = dt.substring(3);
					}
					holder.timeView.setText(dt);
					holder.subtitleView.setVisibility(View.VISIBLE);
					holder.subtitleView.setText(item.artist);
					break;
			}

			// 선택표시 색깔 변경
			holder.titleView.setSelected((selectedPosition == position));
		}

		/**
		 * Uses adjacent swaps so the items in between shift by one. For example, moving from 1 to
		 * 4 swaps (1,2), (2,3), (3,4): the item ends at 4 and the old items 2–4 move to 1–3.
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
	}

	/**
	 * Allows vertical dragging only, with no swipe directions. Each drag step reorders the list
	 * locally, and one changeplayorder request is sent when the drag is released.
	 */
	public class TouchHelper extends ItemTouchHelper.SimpleCallback {
		/**
		 * These fields are set when a drag starts; dragFromItem is kept because positions shift
		 * during the drag.
		 */
		private int dragFromPosition = -1;
		private PlayListItem dragFromItem;
		private int dragToPosition = -1;

		public TouchHelper() {
			super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			if (source instanceof PlayListItemViewHolder) {
				((PlayListItemViewHolder) source).swipeLayout.close();
			}

			Logger.log(TAG, "onMove");
			int fromPosition = source.getAdapterPosition();
			// onMove fires on every step past another row, so dragToPosition always holds the
			// latest target and the drop uses the final one.
			dragToPosition = target.getAdapterPosition();

			moveItem(fromPosition, dragToPosition);

			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			// 스와이프 동작은 사용하지 않는다.
			return false;
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			// On release, a request is sent only when the drop position differs from where the
			// drag started. For example, dragging from 2 to 5 and back to 2 sends nothing.
			if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
				// Ignore drag-n-drop back to the same item
				if (dragFromPosition != -1 && dragToPosition != -1 && dragFromPosition != dragToPosition
						&& dragFromItem != null) {
					onItemMove(dragFromItem, dragToPosition);
				}
			} else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
				// On drag start the target is reset, so a drag released without moving leaves
				// dragToPosition at -1 and sends no request.
				dragFromPosition = viewHolder.getAdapterPosition();
				dragFromItem = currentAdapter.getItem(dragFromPosition);
				dragToPosition = -1;
			}

			super.onSelectedChanged(viewHolder, actionState);
		}
	}
}
