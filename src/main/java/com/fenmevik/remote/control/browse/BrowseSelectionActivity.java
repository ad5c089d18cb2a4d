/*
 * Full-screen multi-selection over one directory handed in through createIntent. It builds its own
 * multi-selectable FileListAdapter and BrowseController in onCreateContentView, toggles files on
 * item clicks and keeps the select-all checkbox in the action bar in step with the selection. OK
 * returns the chosen FileItems as a parcelled list with result code 10, while the playlist button
 * queues them and leaves the screen open. It listens to ConnectionManager from onCreate until
 * onDestroy and closes itself on any disconnect.
 */
package com.fenmevik.remote.control.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.BaseActivity;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.DividerItemDecoration;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.GomAppInvokerActivity;
import com.fenmevik.remote.data.PlayerType;

import java.util.ArrayList;

public class BrowseSelectionActivity extends GomAppInvokerActivity
    implements View.OnClickListener, BrowseController.DirectoryListener,
    AbstractConnection.ConnectionListener<RemoteResponse> {

  public static final String ARG_TARGET_APP = "targetApp";
  /**
   * Extra key carrying the Parcelable FileDirectory to show.
   */
  public static final String ARG_DIRECTORY = "directory";
  private View progress;
  private CheckBox checkBox;
  private PlayerType targetApp;
  private BrowseController fileBrowser;
  private FileListAdapter adapter;

  public static Intent createIntent(Context from, PlayerType targetApp, FileDirectory directory) {
    Intent intent = new Intent(from, BrowseSelectionActivity.class);
    intent.putExtra(ARG_TARGET_APP, targetApp.getKey());
    intent.putExtra(ARG_DIRECTORY, directory);
    return intent;
  }

  @Override protected View createActionBar(LayoutInflater inflater, ViewGroup parent) {
    View root = inflater.inflate(R.layout.actionbar_search, parent, false);
    checkBox = root.findViewById(R.id.chkSelectAll);
    // Checking calls selectAll and unchecking calls deselectAll; notifyDataSetChanged then redraws
    // every row so its checkbox matches.
    checkBox.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (BrowseSelectionActivity.this.checkBox.isChecked()) {
          adapter.selectAll();
          adapter.notifyDataSetChanged();
        } else {
          adapter.deselectAll();
          adapter.notifyDataSetChanged();
        }
      }
    });
    return root;
  }

  /**
   * Close is the only action menu, and onActionMenuClicked finishes the activity on it.
   */
  @Override protected ArrayList<BaseActivity.ActionMenu> getActionMenus() {
    ArrayList<BaseActivity.ActionMenu> menus = new ArrayList<>();
    menus.add(new BaseActivity.ActionMenu(R.id.btnClose, R.drawable.bt_ic_close));
    return menus;
  }

  @Override public PlayerType getTargetApp() {
    return targetApp;
  }

  @Override protected void onActionMenuClicked(View view) {
    super.onActionMenuClicked(view);
    if (view.getId() == R.id.btnClose) {
      finish();
    }
  }

  @Override public void onClick(View view) {
    int id = view.getId();
    // A null or empty selection shows a toast and leaves the screen open; otherwise the list goes
    // back under "selectedItems", the key that BrowseFragment reads.
    if (id == R.id.btnOK) {
      ArrayList<FileItem> items = adapter.getSelectedItems();
      if (items != null && items.size() > 0) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("selectedItems", items);
        setResult(10, intent);
        finish();
      } else {
        Toast.makeText(this, R.string.msg_specify_file_to_select, Toast.LENGTH_SHORT).show();
      }
    } else if (id == R.id.btnAddPlaylist) {
      ArrayList<FileItem> items = adapter.getSelectedItems();
      if (items != null && items.size() > 0) {
        // Unlike OK, queuing to the playlist does not finish the activity.
        addToPlayList(items);
      } else {
        Toast.makeText(this, R.string.msg_specify_file_to_select, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.fileselect_actionbar_start);
    // Restoring uses adapter, which is assigned only in onCreateContentView, so that method must
    // already have run inside super.onCreate. Each saved position is toggled once.
    if (savedInstanceState != null) {
      ArrayList<Integer> indexes = savedInstanceState.getIntegerArrayList("selectedItemPositions");
      if (indexes != null) {
        for (Integer pos : indexes) {
          adapter.toggleSelectedItemPosition(pos);
        }
        adapter.notifyDataSetChanged();
      }
    }
    // Registered here and removed in onDestroy, which lets onDisconnected close the screen.
    ConnectionManager.getInstance().addListener(this);
  }

  @Override protected void onCreateContentView(LayoutInflater inflater, ViewGroup parent,
      int layoutRes) {
    inflater.inflate(R.layout.activity_browse_selection, parent, true);
    progress = findViewById(R.id.progress);

    findViewById(R.id.btnOK).setOnClickListener(this);
    findViewById(R.id.btnAddPlaylist).setOnClickListener(this);

    // targetApp has to be set here because both getTargetApp and the list type depend on it.
    targetApp = PlayerType.fromKey(getIntent().getStringExtra(ARG_TARGET_APP));
    String listType;
    switch (targetApp) {
      case GOM_PLAYER:
        listType = "video";
        break;
      case GOM_AUDIO:
        listType = "audio";
        break;
      default:
        listType = "all";
        break;
    }
    FileDirectory directory = getIntent().getParcelableExtra(ARG_DIRECTORY);
    RecyclerView list = findViewById(R.id.list);
    final Context context = this;
    int spanCount = 1;
    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, spanCount);
    list.setLayoutManager(layoutManager);
    adapter = new FileListAdapter(context, listType);
    adapter.setIsMultiSelectable(true);
    list.addItemDecoration(new DividerItemDecoration(context, R.drawable.list_divider));
    list.setAdapter(adapter);
    fileBrowser = new BrowseController(listType, targetApp, adapter);
    fileBrowser.setListener(this);
    fileBrowser.setShowParentEntry(false);
    fileBrowser.setItemClickable(false);
    // The listing comes from the intent, so the list starts on whatever directory the caller had
    // open.
    fileBrowser.setDirectory(directory);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (fileBrowser != null) {
      fileBrowser.release();
    }
    ConnectionManager.getInstance().removeListener(this);
  }

  @Override public void onDirectoryChanged(FileDirectory directory) {
    // The spinner is only ever hidden, here; nothing in this class shows it again.
    progress.setVisibility(View.GONE);
  }

  @Override public void onConnected() {

  }

  @Override public void onConnectFailed(AbstractConnection.ConnectError error) {

  }

  @Override public void onDisconnected(boolean intended) {
    // Any disconnect, intended or not, closes the screen without setting a result, so
    // BrowseFragment's check for result code 10 does not pass.
    finish();
  }

  /**
   * Only files (type 3) toggle. The select-all box is checked once the number selected reaches
   * fileBrowser.getFileCount() and unchecked below it.
   */
  @Override public void onItemClick(int position, FileItem item, View view) {
    if (item.type == 3) {
      adapter.toggleSelectedItemPosition(position);
      adapter.notifyDataSetChanged();
    }
    // Re-syncs the box on every click, even on a non-file entry. Example: with getFileCount() at
    // 4, three selected files leave it unchecked and selecting the fourth checks it.
    if (adapter.getSelectedItems().size() < fileBrowser.getFileCount()) {
      checkBox.setChecked(false);
    } else {
      checkBox.setChecked(true);
    }
  }

  @Override public void onResponse(RemoteResponse response) {

  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (fileBrowser != null) {
      // Positions are saved rather than items; onCreate toggles them back, so they assume the
      // directory lists its entries in the same order after recreation.
      outState.putIntegerArrayList("selectedItemPositions", adapter.getSelectedItemPositions());
    }
  }
}
