/*
 * Provides a search screen that queries the connected player app for files as the user types and
 * lists the hits. Each new keyword clears the list, cancels the previous search on the player and
 * sends a "search" command tagged with a fresh searchId taken from the current time. Responses
 * come in through the ConnectionManager listener registered in onCreate and removed in onDestroy.
 * Only search responses for the same target app whose id matches the latest searchId are appended
 * to the adapter. Tapping a result either adds it to a playlist or runs it in the player, and a
 * disconnect closes the screen.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.BaseActivity;
import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.DividerItemDecoration;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.CharClassifier;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.OnItemClickListener;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.control.browse.FileListAdapter;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.SearchResult;

import java.util.ArrayList;

public class SearchActivity extends GomAppInvokerActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, AbstractConnection.ConnectionListener<RemoteResponse>, OnItemClickListener {

	private static final String ARG_ROOT              = "root";
	private static final String ARG_ROOT_RELATIVE_PATH = "rootRelativePath";
	private static final String ARG_TARGET_APP = "targetApp";

	private static final String TAG = "SearchActivity";

	private PlayerType targetApp;
	private EditText editText;
	private FileListAdapter adapter;
	private View progress;
	private View emptyView;
	private String previousKeyword;
	/**
	 * Id of the search whose results are still wanted; null after the keyword is cleared, so that
	 * every late response fails the id check.
	 */
	private String searchId;

	/**
	 * This default is overwritten in onCreate by the intent extra, which is null when the extra
	 * was absent.
	 */
	private String root = "$(default)";
	private String rootRelativePath;

	/**
	 * The target app travels as its key string and is read back with PlayerType.fromKey in
	 * onCreateContentView.
	 */
	public static Intent createIntent(Context context, PlayerType app, String root, String rootRelativePath) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra(ARG_TARGET_APP, app.getKey());
		intent.putExtra(ARG_ROOT, root);
		intent.putExtra(ARG_ROOT_RELATIVE_PATH, rootRelativePath);
		return intent;
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * An empty keyword clears the list and forgets searchId and the keyword, so late responses are dropped. A
	 * keyword equal to the previous one is not resent.
	 */
	private void search() {
		String keyword = editText.getText().toString();
		Logger.log(TAG, "search : " + keyword);

		if (StringUtils.isEmpty(keyword)) {
			searchId = null;
			previousKeyword = null;
			adapter.clear();
			adapter.notifyDataSetChanged();
			progress.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		} else if (!StringUtils.isEmpty(previousKeyword) && previousKeyword.equals(keyword)) {
			return;
		}

		previousKeyword = keyword;
		adapter.clear();
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		// cancel the previous search still running on the player
		if (!StringUtils.isEmpty(searchId)) {
			Command stopCmd = new Command("searchcancel", targetApp);
			stopCmd.putParam("searchid", searchId);
			ConnectionManager.getInstance().sendRequest(stopCmd);
		}
		// Example: typing "a" sends id T1; typing "ab" then cancels T1 and sends T2, so a late
		// reply tagged T1 is ignored in onResponse.
		searchId = String.valueOf(System.currentTimeMillis());
		Command command = new Command("search", targetApp);
		command.putParam("root", root);
		command.putParam("rpath", rootRelativePath);
		// Only the two player types send a type filter; any other target app searches without one.
		switch(targetApp) {
		case GOM_PLAYER:
			command.putParam("type", "video");
			break;
		case GOM_AUDIO:
			command.putParam("type", "audio");
			break;
		default:
			break;
		}
		command.putParam("searchid", searchId);
		command.putParam("searchword", keyword);
		ConnectionManager.getInstance().sendRequest(command);
	}

	@Override
	protected View createActionBar(LayoutInflater inflater, ViewGroup parent) {
		View actionBar = inflater.inflate(R.layout.view_edittext_action_bar, parent, false);
		editText = actionBar.findViewById(R.id.edit_text);
		editText.addTextChangedListener(this);
		editText.setOnEditorActionListener(this);
		View clearButton = actionBar.findViewById(R.id.clear_button);
		clearButton.setOnClickListener(this);
		return actionBar;
	}

	@Override
	public PlayerType getTargetApp() {
		return targetApp;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.clear_button) {
			// Setting empty text fires onTextChanged, which runs search with an empty keyword and
			// so clears the results.
			editText.setText("");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = getIntent().getStringExtra(ARG_ROOT);
		rootRelativePath = getIntent().getStringExtra(ARG_ROOT_RELATIVE_PATH);
		ConnectionManager.getInstance().addListener(this);
	}

	@Override
	protected void onCreateContentView(LayoutInflater inflater, ViewGroup viewGroup, int layoutRes) {
		inflater.inflate(R.layout.activity_search, viewGroup, true);

		targetApp = PlayerType.fromKey(getIntent().getStringExtra(ARG_TARGET_APP));
		progress = findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
		emptyView = findViewById(R.id.emptyList);
		TextView emptyTV = (TextView)emptyView;
		emptyTV.setText(R.string.empty_search_result);

		String type;
		// Sets the adapter's type string and the empty-state image for each player; any other app
		// uses "all" with no image.
		switch(targetApp) {
		case GOM_PLAYER:
			type = "video";
			emptyTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.browser_empty_result, 0, 0);
			break;
		case GOM_AUDIO:
			type = "audio";
			emptyTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_empty_result, 0, 0);
			break;
		default:
			type = "all";
			break;
		}

		RecyclerView recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
		adapter = new FileListAdapter(this, type);
		adapter.setOnItemClickListener(this);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.item_divider));
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ConnectionManager.getInstance().removeListener(this);
	}

	@Override
	public void onDisconnected(boolean force) {
		finish();
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// search may do nothing here if typing already sent this keyword; the keyboard is hidden
		// either way and the action is consumed.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			search();
			hideSoftKeyboard();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(int position, View view) {
		FileItem item = adapter.getItem(position);
		// A tap on the add-playlist button wins regardless of the item's type; any other tap acts
		// only when the type is 3.
		if (view.getId() == R.id.btnAddPlaylist) {
			addToPlayList(item);
		} else if (item.type == 3) {
			runAppWithFiles(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GRApplication.getInstance().getTracker().trackScreen(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected ArrayList<BaseActivity.ActionMenu> getActionMenus() {
		return null;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		Logger.log(TAG, "onTextChanged : " + text + ", start : " + start + ", before : " + before + ", count : " + count);
		// Only the last character decides: if it is classed as Korean, a search is sent only when
		// hasVowel holds for it, while any other character, or empty text, searches at once.
		char[] cs = text.toString().toCharArray();
		if (cs.length > 0) {
			char c = cs[cs.length - 1];
			if (CharClassifier.isKorean(c)) {
				if (CharClassifier.hasVowel(c)) {
					search();
				}
			} else {
				search();
			}
		} else {
			search();
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onConnectFailed(AbstractConnection.ConnectError remoteConnection) {
	}

	@Override
	public void onResponse(RemoteResponse response) {
		String command = response.getCommand();
		// Responses for another command or another target app are ignored, as the connection is
		// shared.
		if (!StringUtils.isEmpty(command) && response.getTargetApp() == targetApp) {
			if (command.equals("search")) {
				SearchResult result = SearchResult.parse(response);
				if (result != null) {
					progress.setVisibility(View.GONE);
					// only results of the latest search are shown
					if (searchId != null && searchId.equals(result.searchId)) {
						if (result.files != null) {
							adapter.addAll(result.files);
						}
						adapter.notifyDataSetChanged();
					}
				}
				// The empty view is refreshed after every search response for this app, including
				// one that failed to parse or had a stale id.
				if (adapter.getCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			}
		}
	}
}
