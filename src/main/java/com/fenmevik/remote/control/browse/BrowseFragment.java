/*
 * Shows the connected PC's directories for one target player and lets the user open, queue or pick
 * files from them. A BrowseController fills a FileListAdapter and calls back onDirectoryChanged,
 * which updates the header button and the visibility of search and multi-select; item taps arrive
 * through onItemClick. The current FileDirectory is kept in two places: the saved-instance bundle,
 * and the ConnectionManager data for the target app, written when the view is destroyed while
 * connected. onViewCreated restores from the bundle first and from that shared data otherwise, and
 * files picked in BrowseSelectionActivity come back through onActivityResult.
 */
package com.fenmevik.remote.control.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.DividerItemDecoration;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.control.ControlActivity;
import com.fenmevik.remote.control.GomAppInvokerDelegateFragment;
import com.fenmevik.remote.control.SearchActivity;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;

import java.util.ArrayList;

public class BrowseFragment extends GomAppInvokerDelegateFragment
    implements View.OnClickListener, BrowseController.DirectoryListener {
  public static final String TAG = "BrowseFragment";
  /**
   * Argument key holding PlayerType.getKey(); onCreate turns it back into a PlayerType with
   * PlayerType.fromKey.
   */
  public static final String ARG_TARGET_APP = "targetApp";
  private static final String KEY_DIRECTORY = "directory";
  private Button btnParent;
  private View btnSearch, btnMultiSelect;
  private View progress;
  private BrowseController fileBrowser;
  private String pcName;
  private PlayerType targetApp;

  /**
   * Stores the key string rather than the enum, and onCreate reads it back, so targetApp is set
   * before onCreateView needs it to choose the list type.
   */
  public static BrowseFragment create(PlayerType targetApp) {
    BrowseFragment fragment = new BrowseFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TARGET_APP, targetApp.getKey());
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 9004 and result code 10 pair with the multi-select launch in onClick and with
    // setResult(10, ...) in BrowseSelectionActivity. A plain close of that screen sets no result,
    // so nothing runs.
    if (requestCode == 9004) {
      if (resultCode == 10) {
        if (data != null) {
          ArrayList<FileItem> items = data.getParcelableArrayListExtra("selectedItems");
          // Copies the parcelled items into a fresh list before handing them to runAppWithFiles.
          ArrayList<FileItem> list = new ArrayList<>();
          for (FileItem item : items) {
            list.add(item);
          }
          runAppWithFiles(list);
        }
      }
    }
  }

  @Override public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.btnSearch) {
      // Search is scoped to the current directory's root and path; with no directory loaded yet
      // the tap does nothing.
      FileDirectory directory = fileBrowser.getCurrentDirectory();
      if (directory != null) {
        String root = directory.naviRoot;
        String parentPath = directory.naviPath;
        startActivityForResult(SearchActivity.createIntent(getContext(),
            targetApp, root, parentPath),
            9005);
      }
    } else {
      FileDirectory directory = fileBrowser.getCurrentDirectory();
      if (id == R.id.btnMultiSelect) {
        // Passes the whole current directory to the selection screen, which loads it into its own
        // controller with setDirectory.
        startActivityForResult(
            BrowseSelectionActivity.createIntent(getContext(),
                targetApp, directory),
            9004);
      } else if (id == R.id.btnParent) {
        // The spinner shows and the overlay hides only when navigateUp returns true;
        // onDirectoryChanged hides the spinner again.
        if (fileBrowser.navigateUp()) {
          progress.setVisibility(View.VISIBLE);
          hideMiniControl();
        }
      }
    }
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      String key = args.getString(ARG_TARGET_APP);
      this.targetApp = PlayerType.fromKey(key);
    }
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_browse, container, false);
    progress = root.findViewById(R.id.progress);
    progress.setVisibility(View.GONE);
    btnParent = root.findViewById(R.id.btnParent);
    btnParent.setOnClickListener(this);
    // The header starts with the PC name and falls back to it whenever the directory sits at the
    // "$(root)" placeholder; with no PC item, pcName stays null.
    PCItem pc = ConnectionManager.getInstance().getPcItem();
    if (pc != null) {
      pcName = pc.name;
      btnParent.setText(pcName);
    }

    btnSearch = root.findViewById(R.id.btnSearch);
    btnSearch.setOnClickListener(this);

    btnMultiSelect = root.findViewById(R.id.btnMultiSelect);
    btnMultiSelect.setOnClickListener(this);

    Context context = getContext();
    RecyclerView list = root.findViewById(R.id.list);
    String listType;
    // Maps the target player to the list type string shared by the adapter and the controller:
    // GOM_PLAYER gives "video", GOM_AUDIO gives "audio", anything else gives "all".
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
    final int column = 1;
    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, column);
    list.setLayoutManager(layoutManager);

    FileListAdapter adapter = new FileListAdapter(context, listType);
    adapter.setIsMultiSelectable(false);
    list.addItemDecoration(new DividerItemDecoration(context, R.drawable.list_divider));
    list.setAdapter(adapter);
    // A new controller and adapter are built for each view, and onDestroyView releases the
    // controller of the old view.
    fileBrowser = new BrowseController(listType, targetApp, adapter);
    fileBrowser.setShowParentEntry(false);
    fileBrowser.setListener(this);
    return root;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    if (fileBrowser != null) {
      // Only while connected is the current directory written back to the target app's shared
      // data, which onViewCreated reads when there is no saved state.
      if (ConnectionManager.getInstance().isConnected()) {
        ConnectionManager.getInstance().getData(targetApp).fileDirectory =
            fileBrowser.getCurrentDirectory();
      }
      fileBrowser.release();
    }
  }

  @Override public void onDirectoryChanged(FileDirectory directory) {
    progress.setVisibility(View.GONE);
    // The header shows a path only for a named root other than "$(root)". Example: naviRoot
    // "$(music)" with naviPath "/Rock" gives the music title followed by "/Rock"; an unrecognized
    // root yields an empty title, so the bare path shows.
    if (!StringUtils.isEmpty(directory.naviRoot) && !directory.naviRoot.equals("$(root)")) {
      String path = directory.naviPath;
      String title = FileDirectory.getRootTitle(directory.naviRoot);
      if (title != null) {
        path = title + directory.naviPath;
      }
      btnParent.setText(path);
    } else {
      btnParent.setText(pcName);
    }
    // Search is hidden at the controller's root and in directories whose JSON set "searchable" to
    // "n".
    if (fileBrowser.isAtRoot() || !directory.searchable) {
      btnSearch.setVisibility(View.GONE);
    } else {
      btnSearch.setVisibility(View.VISIBLE);
    }

    // multi-selection is offered only when the directory contains plain files (type 3)
    boolean exist = false;
    if (directory.files != null) {
      for (FileItem item : directory.files) {
        if (item.type == 3) {
          exist = true;
          break;
        }
      }
    }
    if (exist) {
      btnMultiSelect.setVisibility(View.VISIBLE);
    } else {
      btnMultiSelect.setVisibility(View.GONE);
    }
  }

  @Override public void onItemClick(int position, FileItem item, View view) {
    if (view.getId() == R.id.btnAddPlaylist) {
      addToPlayList(item);
    } else if (item.type == 3) {
      // Tapping a file starts the app on it directly; any other entry type just shows the spinner
      // until onDirectoryChanged hides it.
      runAppWithFiles(item);
    } else {
      progress.setVisibility(View.VISIBLE);
    }
    // Runs for every tap, the playlist button included.
    hideMiniControl();
  }

  @Override public void onResume() {
    super.onResume();
    GRApplication.getInstance().getTracker().trackScreen(this.getActivity(), TAG);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (fileBrowser != null) {
      // FileDirectory is Parcelable, so the whole listing, its files included, goes into the
      // bundle.
      outState.putParcelable(KEY_DIRECTORY, fileBrowser.getCurrentDirectory());
    }
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Reading through get and instanceof treats a missing or differently typed entry as absent
    // instead of failing.
    Object dirObj = savedInstanceState != null ? savedInstanceState.get(KEY_DIRECTORY) : null;
    if (dirObj instanceof FileDirectory) {
      // The spinner shows in both branches and stays visible until the controller reports
      // onDirectoryChanged.
      progress.setVisibility(View.VISIBLE);
      fileBrowser.setDirectory((FileDirectory) dirObj);
    } else {
      progress.setVisibility(View.VISIBLE);

      FileDirectory directory = ConnectionManager.getInstance().getData(targetApp).fileDirectory;
      fileBrowser.setDirectory(directory);
    }
  }

  private void hideMiniControl() {
    FragmentActivity activity = getActivity();
    // Only ControlActivity has an overlay control; inside any other host this does nothing.
    if (activity instanceof ControlActivity) {
      ((ControlActivity)activity).hideOverlayControl();
    }
  }
}
