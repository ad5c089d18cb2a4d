/*
 * Runs the control screen for the GOM_PLAYER target. It builds the tab list and adds a mouse tab
 * only for PCs with a new enough protocol. It also parses settings and status replies into the
 * shared state. The two analyze methods read named parameters from a RemoteResponse and write
 * fields on the ContentState they are given, which must be a ListingState, then return that same
 * object. onResponse lets the parent handle each reply first. A run reply for this player then
 * empties the playlist through setPlayList, which also forwards the list to any playlist listener
 * on ConnectionManager.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.ControlEventListener;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.browse.BrowseFragment;
import com.fenmevik.remote.control.snapshot.SnapshotFragment;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ListingState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayList;
import com.fenmevik.remote.data.PlayerState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Control screen for the video player. It builds the tab list and copies settings and status replies
 * into the shared ListingState.
 */
public class GomPlayerControlActivity extends ControlActivity implements ControlEventListener {

    private static final String TAG = "GomPlayerControlActivity";
    /**
     * Path of the last play item seen by isPlayItemChanged; it is null until the first call.
     */
    private String lastPlayItemPath;

    /**
     * Builds the intent that opens this screen, with the tab index stored under EXTRA_TAB_INDEX.
     */
    public static Intent createIntent(Context packageContext, int selectTabIndex) {
        Intent intent = new Intent(packageContext, GomPlayerControlActivity.class);
        intent.putExtra(EXTRA_TAB_INDEX, selectTabIndex);
        return intent;
    }

    @Override
    protected ContentState analyzeAppSettings(RemoteResponse response, ContentState contentState) {
        // The cast throws ClassCastException for any other ContentState. Fields are written on the
        // passed object itself, which is also the return value.
        final ListingState state = (ListingState) contentState;

        // Each range value must be a JSON object or the cast throws.
        Object object = response.getParam("captionsync");
        if (object != null) {
            state.captionSyncRange = RangeInfo.parse((JSONObject) object);
        }

        object = response.getParam("captionsize");
        if (object != null) {
            state.sizeRange = RangeInfo.parse((JSONObject) object);
        }

        object = response.getParam("playrate");
        if (object != null) {
            state.playRateRange = RangeInfo.parse((JSONObject) object);
        }

        object = response.getParam("volume");
        if (object != null) {
            state.volumeRange = RangeInfo.parse((JSONObject) object);
        }

        // Only "show" and "hide" change isCaptionShown, and any other string keeps the old value. The
        // mute handling below follows the same rule.
        object = response.getParam("caption");
        if (object != null) {
            String mode = (String) object;
            if ("show".equals(mode)) {
                state.isCaptionShown = true;
            } else if ("hide".equals(mode)) {
                state.isCaptionShown = false;
            }
        }

        object = response.getParam("mute");
        if (object != null) {
            String mode = (String) object;
            if ("on".equals(mode)) {
                state.isMuted = true;
            } else if ("off".equals(mode)) {
                state.isMuted = false;
            }
        }

        object = response.getParam("seektype");
        if (object != null) {
            state.seekType = (String) object;
        }

        object = response.getParam("seekvalue");
        if (object != null) {
            // seekvalue arrives as a string and is parsed with 0 passed as the default, so a value
            // of "15" becomes 15.
            state.seekValue = StringUtils.parseInt((String) object, 0);
        }
        return state;
    }

    @Override
    protected ContentState analyzeRemoteControlInfo(RemoteResponse response, ContentState contentState) {
        // The ListingState cast only checks the type, since the fields set here are reached
        // through ContentState. A mute value here updates the same isMuted flag as a settings
        // reply does.
        final ContentState state = (ListingState) contentState;
        Object object = response.getParam("mute");
        if (object != null) {
            String mode = (String) object;
            if ("on".equals(mode)) {
                state.isMuted = true;
            } else if ("off".equals(mode)) {
                state.isMuted = false;
            }
        }

        // fullscreen is stored in isFullScreen and minimized in isMinimized. Values other than "on" and
        // "off" leave the flags as they were.
        object = response.getParam("fullscreen");
        if (object != null) {
            String fullscreen = (String) object;
            if ("on".equals(fullscreen)) {
                state.isFullScreen = true;
            } else if ("off".equals(fullscreen)) {
                state.isFullScreen = false;
            }
        }

        object = response.getParam("minimized");
        if (object != null) {
            String minimized = (String) object;
            if ("on".equals(minimized)) {
                state.isMinimized = true;
            } else if ("off".equals(minimized)) {
                state.isMinimized = false;
            }
        }
        return state;
    }

    @Override
    ArrayList<ControlItem> createControlItems() {
        ArrayList<ControlItem> items = new ArrayList<>();

        // The order of the adds sets each item's index in the returned list. The string argument
        // names the item's fragment, and createFragment builds a fresh one.
        items.add(new ControlItem(R.drawable.menu_item_icon_go_list, R.string.tab_title_browse, "BrowseFragment") {

            @Override
            public Fragment createFragment() {
                return BrowseFragment.create(PlayerType.GOM_PLAYER);
            }
        });

        items.add(new ControlItem(R.drawable.menu_item_icon_controller, R.string.tab_title_advanced_control, "GomPlayerAdvancedControlFragment") {
            @Override
            public Fragment createFragment() {
                return GomPlayerAdvancedControlFragment.create();
            }
        });

        items.add(new ControlItem(R.drawable.menu_item_icon_playlist, R.string.tab_title_playlist_pager, "PlayListPagerFragment") {
            @Override
            public Fragment createFragment() {
                return PlayListPagerFragment.create(PlayerType.GOM_PLAYER);
            }
        });

        items.add(new ControlItem(R.drawable.menu_item_icon_camera, R.string.tab_title_snapshot, "SnapshotFragment") {
            @Override
            public Fragment createFragment() {
                return SnapshotFragment.create();
            }
        });

        // The mouse tab needs a known PC whose protocol version is at least 1.6. Otherwise the
        // list keeps four items and mouseControlTabIndex is not set here.
        PCItem pcItem = ConnectionManager.getInstance().getPcItem();
        if (pcItem != null && VersionUtils.isVersionAtLeast(pcItem.protocolVersion, "1.6")) {
            // It is taken before the add, so it is the new item's index: after the four fixed
            // items it is 4.
            mouseControlTabIndex = items.size();
            items.add(new ControlItem(R.drawable.menu_item_icon_mouse, R.string.tab_title_mouse, "MouseControlFragment") {
                @Override
                public Fragment createFragment() {
                    return MouseControlFragment.create();
                }
            });
        }
        return items;
    }

    @Override
    protected PlayerType getTargetApp() {
        return PlayerType.GOM_PLAYER;
    }

    @Override
    void onPlayItemChanged() {
        // 비디오 플레이어는 별도 명령을 보내지 않아도 됨
    }

    /**
     * Selects the tab at index in the menu panel; index follows the order used in
     * createControlItems.
     */
    public void go(int index) {
        pnlMenu.selectTab(index);
    }

    @Override
    boolean isPlayItemChanged(PlayerState state) {
        // A null last path, as on the first call, or a different path counts as a change and is
        // remembered; the same path again returns false. For example, paths a, a, b give true,
        // false, true. A null state.path never matches, so each such call returns true.
        if (lastPlayItemPath == null || !lastPlayItemPath.equals(state.path)) {
            lastPlayItemPath = state.path;
            return true;
        }
        return false;
    }

    @Override
    public void setPlayList(ArrayList<PlayList> list) {
        // The parent stores the list first, then any registered playlist listener gets the same
        // list, which may be null.
        super.setPlayList(list);
        if (ConnectionManager.getInstance().playListListener != null) {
            ConnectionManager.getInstance().playListListener.onPlayListReceived(list);
        }
    }

    @Override
    public void onResponse(RemoteResponse response) {
        // The parent handles every reply before the run check below.
        super.onResponse(response);

        String command = response.getCommand();
        if (StringUtils.isEmpty(command)) {
            return;
        }

        // A run reply aimed at the video player clears the playlist by passing null. Empty commands were
        // already dropped above.
        if (command.equals("run") && response.getTargetApp() == PlayerType.GOM_PLAYER) {
            setPlayList(null);
        }
    }
}
