/*
 * Shows the playlists of one remote player type as pages in a ViewPager, with one PlayListFragment
 * per playlist, plus prev/next buttons, a title and a search panel. setPlayList rebuilds the pages
 * from the data that ConnectionManager holds for targetApp, and shows an empty panel while that
 * data is not loaded. Renaming and deleting go through a list dialog and an input dialog, which
 * send "renametab" or "removetab" commands and then clear the cached playlists and request them
 * again. Search text and player-state updates are passed on to the page fragments, and the back
 * key closes search mode first.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.BackHandler;
import com.fenmevik.remote.common.InputDialogFragment;
import com.fenmevik.remote.common.ListDialogFragment;
import com.fenmevik.remote.common.PlayerStateListener;
import com.fenmevik.remote.common.util.CharClassifier;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.common.widget.TouchLockableViewPager;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.data.PlayList;
import com.fenmevik.remote.data.PlayerState;
import com.fenmevik.remote.data.PlayerType;

import java.util.ArrayList;
import java.util.List;

public class PlayListPagerFragment extends GomAppInvokerDelegateFragment implements View.OnClickListener, ViewPager
    .OnPageChangeListener, BackHandler, TextWatcher, TextView.OnEditorActionListener, PlayerStateListener {

  public static final String TAG = "PlayListPagerFragment";

  /**
   * Tags for finding the two dialogs again in the FragmentManager, so restoreDialogs can reattach
   * listeners after the fragment is recreated.
   */
  private static final String TAG_DIALOG_PLAYLIST_OPTION = TAG + ".PlayListEdit";
  private static final String TAG_DIALOG_EDIT_PLAYLIST_NAME = TAG + ".EditPlayListName";

  public static final String ARG_TARGET_APP = "targetApp";

  /**
   * Stores only the player type's key in the arguments; onCreate turns it back into a PlayerType
   * with PlayerType.fromKey.
   */
  public static PlayListPagerFragment create(PlayerType targetApp) {
    PlayListPagerFragment fragment = new PlayListPagerFragment();

    Bundle bundle = new Bundle();
    bundle.putString(ARG_TARGET_APP, targetApp.getKey());
    fragment.setArguments(bundle);

    return fragment;
  }

  private PlayerType targetApp;

  private PlayListPagerAdapter adapter;

  private TouchLockableViewPager viewPager;

  private View pnlIndicator;
  private View pnlPlayListTitle;
  private TextView txtTitle;
  private View btnPrev;
  private View btnNext;

  private View pnlSearch;
  private EditText edtSearch;

  private View emptyView;

  /**
   * True between showSearchPanel and hideSearchPanel; setPlayList and back() read it.
   */
  private boolean isSearchMode = false;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    if (args != null) {
      targetApp = PlayerType.fromKey(args.getString(ARG_TARGET_APP));
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Dialog fragments that the FragmentManager recreates keep their tags but not the listeners of
    // the old fragment instance, so this instance's listeners are attached again.
    restoreDialogs();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Pans the window rather than resizing it, so the layout is not squeezed when the search field
    // brings up the soft keyboard.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    View view = inflater.inflate(R.layout.fragment_playlist_page, container, false);

    pnlIndicator = view.findViewById(R.id.pnlIndicator);
    pnlIndicator.setVisibility(View.GONE);

    pnlPlayListTitle = view.findViewById(R.id.pnlPlayListTitle);
    txtTitle = view.findViewById(R.id.txtTitle);
    txtTitle.setOnClickListener(this);

    btnPrev = view.findViewById(R.id.btnPrev);
    btnPrev.setOnClickListener(this);

    btnNext = view.findViewById(R.id.btnNext);
    btnNext.setOnClickListener(this);

    pnlSearch = view.findViewById(R.id.pnlSearch);
    pnlSearch.setVisibility(View.GONE);

    edtSearch = view.findViewById(R.id.edtSearch);
    edtSearch.setOnEditorActionListener(this);

    view.findViewById(R.id.btnSearch).setOnClickListener(this);
    view.findViewById(R.id.btnCancelSearch).setOnClickListener(this);
    view.findViewById(R.id.btnClearSearch).setOnClickListener(this);

    viewPager = view.findViewById(R.id.viewPager);
    // Page changes in this class come from setCurrentItem calls in onClick (prev/next) and
    // setPlayList.
    viewPager.setTouchLock(true);

    emptyView = view.findViewById(R.id.pnlEmpty);
    TextView txtEmpty = emptyView.findViewById(R.id.txtLabel);
    Button btnAction = emptyView.findViewById(R.id.btnAction);
    btnAction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The empty panel's button starts the app only when VersionUtils accepts targetApp;
        // otherwise the click does nothing.
        if (VersionUtils.isSupported(targetApp)) {
          runApp();
        }
      }
    });

    // Only the two listed player types get a custom icon and text; any other value leaves the
    // layout's defaults.
    switch (targetApp) {
      case GOM_AUDIO:
        txtEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio, 0, 0);

        txtEmpty.setText(R.string.msg_audio_is_not_running);
        btnAction.setText(R.string.title_action_run_audio);
        break;
      case GOM_PLAYER:
        txtEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_player, 0, 0);

        txtEmpty.setText(R.string.msg_player_is_not_running);
        btnAction.setText(R.string.title_action_run_player);
        break;
    }

    // update playlist view
    ConnectionManager cm = ConnectionManager.getInstance();
    // Builds the pages at once from whatever data ConnectionManager already holds, so the view is
    // not blank until the next update.
    setPlayList(cm.getData(targetApp).playLists);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    GRApplication.getInstance().getTracker().trackScreen(getActivity(), TAG);
  }

  @Override
  public void onClick(View v) {
    // With no adapter (not loaded) or no pages, every button handled here is ignored, including
    // the search ones.
    if (adapter == null) {
      return;
    }

    if (adapter.getCount() == 0) {
      return;
    }

    int pageIndex = viewPager.getCurrentItem();

    switch (v.getId()) {
      case R.id.btnPrev:
        pageIndex = pageIndex - 1;
        // Clamped to the first page, so pressing prev on page 0 stays on page 0.
        pageIndex = Math.max(0, pageIndex);
        viewPager.setCurrentItem(pageIndex);
        break;

      case R.id.btnNext:
        pageIndex = pageIndex + 1;
        // Clamped to the last page; for example, with 3 pages on index 2, index 3 becomes 2 and
        // the pager does not move.
        pageIndex = Math.min(pageIndex, adapter.getCount() - 1);
        viewPager.setCurrentItem(pageIndex);
        break;

      case R.id.txtTitle:
        showPlayListEditDialog();
        break;

      case R.id.btnSearch:
        showSearchPanel();
        break;

      case R.id.btnCancelSearch:
        hideSearchPanel();
        break;

      case R.id.btnClearSearch:
        edtSearch.setText("");
        break;
    }
  }

//---------------------------------------------------------------------------------------------
// PlayList Edit Dialog
//---------------------------------------------------------------------------------------------

  private void showPlayListEditDialog() {
    if (adapter == null) {
      return;
    }

    int pageIndex = viewPager.getCurrentItem();
    String title = (String) adapter.getPageTitle(pageIndex);

    String[] items = getResources().getStringArray(R.array.playlist_edit_options);

    // With fewer than two pages only the first option (rename) is kept, so the last playlist
    // cannot be deleted and the listener never sees which == 1.
    if (adapter.getCount() < 2) {
      items = new String[] {items[0]};
    }

    ListDialogFragment dialog = ListDialogFragment.create(title, items, R.string.btn_cancel);
    dialog.setOnClickListener(playlistEditDialogListener);
    dialog.show(getFragmentManager(), TAG_DIALOG_PLAYLIST_OPTION);
  }

  private void restoreDialogs() {
    ListDialogFragment dialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_PLAYLIST_OPTION);
    if (dialog != null && dialog.isAdded()) {
      dialog.setOnClickListener(playlistEditDialogListener);
    }

    InputDialogFragment editNameDialog = (InputDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_EDIT_PLAYLIST_NAME);
    if (editNameDialog != null && editNameDialog.isAdded()) {
      editNameDialog.setOnClickListener(playlistNameDialogListener);
    }
  }

  private void deletePlayList() {
    if (!isAdded()) {
      return;
    }

    // The server removes the tab by its position, so the page index has to match the server's tab
    // order.
    int pageIndex = viewPager.getCurrentItem();

    Command command = new Command("removetab", targetApp);
    command.putParam("tabindex", String.valueOf(pageIndex));

    ConnectionManager cm = ConnectionManager.getInstance();
    cm.sendRequest(command);

    // Clears the cached playlists and asks the server for the list again after the removal has
    // been sent.
    refreshPlayList();
  }

  DialogInterface.OnClickListener playlistEditDialogListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // The dialog is dismissed before the isAdded check, so it closes even if this fragment has
      // already been detached.
      dialog.dismiss();

      if (!isAdded()) {
        return;
      }

      // Matches the order of R.array.playlist_edit_options: 0 opens the rename dialog seeded with
      // the current title, and 1 deletes.
      if (which == 0) {
        int pageIndex = viewPager.getCurrentItem();
        String title = (String) adapter.getPageTitle(pageIndex);

        showEditPlayListNameDialog(title);

      } else if (which == 1) {
        deletePlayList();
      }
    }
  };

//---------------------------------------------------------------------------------------------
// PlayList Name Edit Dialog
//---------------------------------------------------------------------------------------------

  private void showEditPlayListNameDialog(String defaultName) {
    if (!isAdded()) {
      return;
    }

    InputDialogFragment dialog = InputDialogFragment.create(R.string.title_dialog_edit_playlist_name, defaultName,
        R.string.txt_hint_playlist_name, R.string.action_rename, R.string.btn_cancel);
    dialog.setOnClickListener(playlistNameDialogListener);
    dialog.show(getFragmentManager(), TAG_DIALOG_EDIT_PLAYLIST_NAME);
  }

  InputDialogFragment.OnInputListener playlistNameDialogListener = new InputDialogFragment.OnInputListener() {
    @Override
    public void onInput(DialogInterface dialog, int button, String input) {
      dialog.dismiss();

      if (!isAdded()) {
        return;
      }

      if (button == DialogInterface.BUTTON_POSITIVE) {
        renamePlayList(input);
      }
    }
  };

  private void renamePlayList(String newPlayListName) {
    if (!isAdded()) {
      return;
    }

    if (adapter == null) {
      return;
    }

    // Empty input and a name equal to the current title send nothing, which avoids a useless
    // rename and refresh.
    if (StringUtils.isEmpty(newPlayListName)) {
      return;
    }

    int pageIndex = viewPager.getCurrentItem();

    String title = (String) adapter.getPageTitle(pageIndex);

    if (title.equals(newPlayListName)) {
      return;
    }

    // Targets the page that is current when the dialog returns, not necessarily the one it was
    // opened on.
    Command command = new Command("renametab", targetApp);
    command.putParam("tabindex", String.valueOf(pageIndex));
    command.putParam("name", newPlayListName);

    ConnectionManager cm = ConnectionManager.getInstance();
    cm.sendRequest(command);

    refreshPlayList();
  }

//---------------------------------------------------------------------------------------------
// Search
//---------------------------------------------------------------------------------------------

  /**
   * Show a search input panel.
   */
  private void showSearchPanel() {
    if (!isAdded()) {
      return;
    }

    isSearchMode = true;

    pnlSearch.setVisibility(View.VISIBLE);
    pnlPlayListTitle.setVisibility(View.GONE);

    edtSearch.requestFocus();

    // Added here and removed in hideSearchPanel, so typing only searches while the panel is open.
    edtSearch.addTextChangedListener(this);

    edtSearch.setOnEditorActionListener(this);

    // Runs a search at once with the field's current text (empty after hideSearchPanel clears it)
    // on the current page.
    search();

    // show a soft keyboard.
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(edtSearch, 0);

    FragmentActivity activity = getActivity();
    if (activity instanceof ControlActivity) {
      ControlActivity controlActivity = (ControlActivity) activity;
      controlActivity.hideOverlayControl();
    }
  }

  /**
   * Hide a search input panel.
   */
  private void hideSearchPanel() {
    if (!isAdded()) {
      return;
    }

    isSearchMode = false;

    // The watcher is removed before the text is cleared, so clearing the field does not start
    // another search; cancelSearch then resets the page.
    edtSearch.removeTextChangedListener(this);

    edtSearch.setText("");

    // 입력창을 닫을때에도 완료나 취소 버튼을 누른 것과 같은 동작을 해야합니다.
    cancelSearch();

    pnlSearch.setVisibility(View.GONE);
    pnlPlayListTitle.setVisibility(View.VISIBLE);

    // Moving focus away from the search field before hiding the keyboard keeps the field from
    // keeping focus while it is gone.
    txtTitle.requestFocus();

    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
  }

  /**
   * Do the search action.
   */
  private void search() {
    if (adapter == null) {
      return;
    }

    // Only the currently visible page is filtered; other pages keep their own state until the user
    // searches there.
    String keyword = edtSearch.getText().toString();

    int pageIndex = viewPager.getCurrentItem();
    Fragment f = adapter.getItem(pageIndex);

    if (f instanceof PlayListFragment) {
      PlayListFragment playListFragment = (PlayListFragment) f;
      playListFragment.search(keyword);
    }
  }

  private void cancelSearch() {
    if (adapter == null) {
      return;
    }

    int pageIndex = viewPager.getCurrentItem();
    // getItem returns the fragment held in the PageItem list, so this reaches the same instance
    // the pager shows.
    Fragment f = adapter.getItem(pageIndex);
    if (f instanceof PlayListFragment) {
      PlayListFragment playListFragment = (PlayListFragment) f;
      playListFragment.cancelSearch();
    }
  }

  /**
   * Hide the soft keyboard (keypad).
   */
  private void hideSoftKeyboard() {
    // Returns early once the fragment is detached and getContext() is null.
    if (getContext() == null) {
      return;
    }

    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // no-op
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    Logger.log(TAG, "onTextChanged : " + s + ", start : " + start + ", before : " + before + ", count : " + count);

    // Only the last character is checked, so the decision depends on the most recent keystroke.
    char[] chars = s.toString().toCharArray();

    if (chars.length > 0) {
      char last = chars[chars.length - 1];

      if (CharClassifier.isKorean(last)) {

        /* Korean */
        if (CharClassifier.hasVowel(last)) {
          // 모음이 입력된 경우에만 search() 실행
          search();
        }

      } else {

        /* Not Korean */
        search();
      }
    } else {
      // Empty text still runs a search, so clearing the field re-runs the filter with an empty
      // keyword.
      search();
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    // no-op
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
    // Only the keyboard's search action is consumed; returning false for any other action leaves
    // it to the default handling.
    switch (actionId) {
      case EditorInfo.IME_ACTION_SEARCH:
        search();
        hideSoftKeyboard();

        return true;
    }

    return false;
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    if (adapter != null) {
      // Keeps the title bar in sync whenever the pager moves, whether from the buttons or from
      // setPlayList.
      txtTitle.setText(adapter.getPageTitle(position));
    }
  }

  @Override
  public boolean back() {
    // Consumes the back press only to close search; otherwise false lets the caller handle back as
    // usual.
    if (isSearchMode) {
      hideSearchPanel();
      return true;
    }

    return false;
  }

  public void setPlayList(ArrayList<PlayList> playList) {
    if (!isAdded()) {
      return;
    }

    // FragmentPagerAdapter reuses child fragments it finds under its position tags, so the old
    // ones are removed first; otherwise the new PlayListFragment instances in the new adapter
    // would not be shown.
    removeChildFragment();

    // While disconnected the adapter is null, which makes onClick, showPlayListEditDialog,
    // renamePlayList, search, cancelSearch and onPlayerStateUpdated return early.
    if (!ConnectionManager.getInstance().getData(targetApp).getLoaded()) {
      adapter = null;

      pnlIndicator.setVisibility(View.GONE);

      viewPager.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);

      viewPager.setAdapter(null);

      return;
    }

    viewPager.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);

    ArrayList<PageItem> pageItems = new ArrayList<>();

    // A null or empty list still gets one page with an empty title and null items, so the pager
    // always has at least one page once the data is loaded.
    if (playList == null || playList.size() == 0) {
      pnlIndicator.setVisibility(View.GONE);

      PageItem pageItem = new PageItem();
      pageItem.title = "";
      pageItem.fragment = PlayListFragment.create(targetApp, 0, null);
      pageItems.add(pageItem);

    } else {

      // The prev/next visibility is only updated when there are playlists; the empty case leaves
      // it as it was.
      if (playList.size() == 1) {
        btnPrev.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);

      } else {
        btnPrev.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
      }

      // A single playlist hides the indicator only for the player type; for other types the
      // indicator stays visible even with one page.
      if (playList.size() == 1 && targetApp == PlayerType.GOM_PLAYER) {
        pnlIndicator.setVisibility(View.GONE);

      } else {
        pnlIndicator.setVisibility(View.VISIBLE);
      }

      for (int i = 0; i < playList.size(); i++) {
        PlayList p = playList.get(i);

        PageItem pageItem = new PageItem();
        pageItem.title = p.name;
        pageItem.fragment = PlayListFragment.create(targetApp, i, p.items);
        pageItems.add(pageItem);
      }
    }

    // Read before the adapter is replaced so the user stays on the same page after a refresh.
    int currentPlayListIndex = viewPager.getCurrentItem();

    adapter = new PlayListPagerAdapter(getChildFragmentManager(), pageItems);
    viewPager.setAdapter(adapter);
    // Removed before it is added, so repeated calls to setPlayList do not register this listener
    // more than once.
    viewPager.removeOnPageChangeListener(this);
    viewPager.addOnPageChangeListener(this);

    // An index that no longer exists falls back to the first page; for example, index 3 with a new
    // count of 2 becomes 0, not the last page.
    if (currentPlayListIndex < 0 || currentPlayListIndex >= adapter.getCount()) {
      currentPlayListIndex = 0;
    }

    viewPager.setCurrentItem(currentPlayListIndex);
    txtTitle.setText(adapter.getPageTitle(currentPlayListIndex));

    // The new page fragments are handed the current keyword, so search mode survives a refresh.
    if (isSearchMode) {
      search();
    }
  }

  private void refreshPlayList() {
    // The cached playlists are cleared before the new request, so stale data is not reused while
    // the reply is pending.
    ConnectionManager.getInstance().getData(targetApp).playLists = null;

    Command command = new Command("playlist", targetApp);
    ConnectionManager.getInstance().sendRequest(command);
  }

  private void removeChildFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    List<Fragment> fragments = fragmentManager.getFragments();

    if (fragments != null) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      for (Fragment f : fragments) {
        if (f != null) {
          transaction.remove(f);
        }
      }
      // Committed synchronously so the removal is done before setPlayList installs the new
      // adapter; allowing state loss keeps it from throwing after the state has been saved.
      transaction.commitNowAllowingStateLoss();
    }
  }

  @Override
  public void onPlayerStateUpdated(PlayerState state) {
    if (adapter == null) {
      return;
    }

    if (!isAdded()) {
      return;
    }

    String path = state.path;

    // When the state has a path, only page 0 is asked to select that path; the tab and play
    // indexes are then ignored.
    if (!StringUtils.isEmpty(path)) {
      PlayListFragment fragment = (PlayListFragment) adapter.getItem(0);
      if (fragment.isAdded()) {
        fragment.setSelection(path);
      }

    } else {

      // The tab index must be a valid page. For example, with 3 pages, tabIndex 1 and playIndex 4,
      // page 1 selects 4 and pages 0 and 2 get -1; a tabIndex of 3 changes nothing.
      if (state.tabIndex > -1 && adapter.getCount() > state.tabIndex) {
        for (int i = 0; i < adapter.getCount(); i++) {
          PlayListFragment fragment = (PlayListFragment) adapter.getItem(i);
          if (fragment == null) {
            continue;
          }

          if (i == state.tabIndex) {
            fragment.setSelection(state.playIndex);

          } else {
            fragment.setSelection(-1);
          }
        }
      }
    }
  }

  /**
   * Serves fragments that setPlayList has already built instead of creating them in getItem; each
   * refresh builds a new adapter over a new page list.
   */
  static class PlayListPagerAdapter extends FragmentPagerAdapter {
    ArrayList<PageItem> pages;

    public PlayListPagerAdapter(FragmentManager fm, ArrayList<PageItem> pages) {
      super(fm);
      // Keeps the caller's list; the counts and titles follow that list.
      this.pages = pages;
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    @Override
    public Fragment getItem(int index) {
      PageItem item = pages.get(index);

      return item.fragment;
    }

    @Override
    public CharSequence getPageTitle(int index) {
      PageItem item = pages.get(index);

      return item.title;
    }

    @Override
    public int getItemPosition(Object object) {
      // Always recreate pages when the data set changes.
      return POSITION_NONE;
    }
  }

  /**
   * Pairs a page's title with its fragment, so getItem and getPageTitle read the same entry by
   * index.
   */
  static class PageItem {
    public String title;
    public PlayListFragment fragment;
  }
}
