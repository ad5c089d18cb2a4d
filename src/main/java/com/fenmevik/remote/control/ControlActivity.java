/*
 * Base screen for remotely controlling a player app on a connected PC. It builds a bottom tab bar
 * from the ControlItem list a subclass supplies, swaps the matching fragment into the inner
 * content area, and keeps a collapsible overlay that hosts PlayerControlFragment. It registers
 * with the ConnectionManager singleton in onCreate and unregisters in onDestroy; onResponse
 * dispatches each reply by command name, updates the shared ContentState for targetApp, and passes
 * player state and settings to fragments that implement the listener interfaces. Downloaded
 * playlist bytes go through AsxParser, whose callbacks end in setPlayList. An accelerometer
 * listener, active only between onResume and onPause, sends a play command when the phone is
 * flipped.
 */
package com.fenmevik.remote.control;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenmevik.remote.R;
import com.fenmevik.remote.SettingsActivity;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.Callback;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.connection.socket.download.AlbumArtPayload;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.AppSettingsListener;
import com.fenmevik.remote.common.BackHandler;
import com.fenmevik.remote.common.ExpandableLayout;
import com.fenmevik.remote.common.ProgressDialogFragment;
import com.fenmevik.remote.common.ListDialogFragment;
import com.fenmevik.remote.common.MessageDialogFragment;
import com.fenmevik.remote.common.PlayerStateListener;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.common.widget.TabMenuBar;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ContentType;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayList;
import com.fenmevik.remote.data.PlayListParser;
import com.fenmevik.remote.data.PlayerState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.parser.AsxParser;
import com.fenmevik.remote.data.parser.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the tab items, parse settings and remote-control info for their app, and
 * decide when the playing item has changed; everything else about the connection and layout is
 * handled here.
 */
public abstract class ControlActivity extends GomAppInvokerActivity
        implements TabMenuBar.OnTabSelectedListener, AbstractConnection.ConnectionListener<RemoteResponse>,
        SocketConnection.DownloadListener, Callback<PlayListParser> {
    protected static final String TAG = "ControlActivity";

    /**
     * Dialog fragments are looked up by these tags before being shown, so a second copy is never
     * stacked, and after recreation so their click listeners can be bound again.
     */
    private static final String TAG_PROGRESS_DIALOG = "ControlActivity.ProgressDialog";
    protected static final String TAG_DIALOG_SELECT_APP = "ControlActivity.SelectAppDialog";
    protected static final String TAG_DIALOG_ALERT_CLOSE = "ControlActivity.AlertCloseDialog";

    /**
     * Read only on a fresh start to choose the first tab; when it is missing, tab 0 is selected.
     */
    protected static final String EXTRA_TAB_INDEX = "tabIndex";
    protected ExpandableLayout expandableLayout;
    protected CoordinatorLayout coordinatorLayout;
    protected TabMenuBar pnlMenu;
    private ArrayList<ControlItem> controlItems;
    protected PlayerType targetApp;
    protected View pnlOverlay;
    protected TextView txtOverlayMessage;

    /**
     * Armed by setPlayFileRequested and cleared by showOverlayControl. When armed, the next
     * play-item change expands the overlay once.
     */
    boolean showPlayerControlAfterPlay = false;

    private Sensor accSensor;
    private SensorManager sensorManager;
    private Handler handler = new Handler();
    /**
     * While this stays -1, SelectAppListener resets any selected tab index other than -1 to 0
     * before switching apps.
     */
    protected int mouseControlTabIndex = -1;

    @Override
    public void setPlayFileRequested() {
        showPlayerControlAfterPlay = true;
    }


    @Override
    protected boolean enableAdBanner() {
        return true;
    }

    public int getActionBarHeight() {
        return actionBar.getHeight();
    }

    public void hideOverlayControl() {
        if (expandableLayout != null) {
            expandableLayout.collapse(true);
        }
    }

    /**
     * Clearing the flag first means an auto-expand still pending from setPlayFileRequested will
     * not fire again on the next item change.
     */
    public void showOverlayControl() {
        showPlayerControlAfterPlay = false;
        if (expandableLayout != null) {
            expandableLayout.expand();
        }
    }

    public void hideOverlayControlHandle() {
        if (expandableLayout != null) {
            expandableLayout.hideExpandButton();
        }
    }

    public void showOverlayControlHandle() {
        if (expandableLayout != null) {
            expandableLayout.showExpandButton();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_control;
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, ViewGroup contentView, int flags) {
        // Attaching to contentView (third argument true) makes the inflated views reachable
        // through the findViewById calls that follow.
        inflater.inflate(
                R.layout.activity_control_content, contentView, true);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        pnlMenu = findViewById(R.id.pnlMenu);

        controlItems = createControlItems();
        // One button is added per ControlItem, in list order. The tab position later passed to
        // onTabSelected therefore indexes controlItems directly in changeView.
        for (int i = 0; i < controlItems.size(); i++) {
            ControlItem controlItem = controlItems.get(i);
            Button btn = (Button) inflater.inflate(R.layout.lay_menu_tab_item, pnlMenu, false);
            btn.setText(controlItem.titleRes);
            btn.setCompoundDrawablesWithIntrinsicBounds(0, controlItem.iconRes, 0, 0);
            pnlMenu.addView(btn);
        }

        pnlOverlay = findViewById(R.id.pnlOverlay);
        txtOverlayMessage = findViewById(R.id.txtOverlayMessage);
        // The message area stays hidden until showPlayerMessage makes it visible.
        txtOverlayMessage.setVisibility(View.INVISIBLE);

        expandableLayout = findViewById(R.id.controlLayout);
    }

    abstract ArrayList<ControlItem> createControlItems();


    @Override
    protected boolean isBottomBanner() {
        return false;
    }

    @Override
    protected View createActionBar(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.lay_actionbar_control, parent, false);
    }

    @Override
    protected ArrayList<ActionMenu> getActionMenus() {
        ArrayList<ActionMenu> menus = new ArrayList<ActionMenu>();
        // These ids are the ones onActionMenuClicked matches; the drawables are the initial
        // images, and showMenu and hideMenu later swap the image of btnShowMenu.
        menus.add(new ActionMenu(R.id.btnLaunchApp, R.drawable.ic_play_selector));
        menus.add(new ActionMenu(R.id.btnSetting, R.drawable.ic_settings_selector));
        menus.add(new ActionMenu(R.id.btnShowMenu, R.drawable.ic_dropdown_selector));

        return menus;
    }


    @Override
    protected void onActionMenuClicked(View v) {
        int id = v.getId();
        // Back from the action bar takes the same route as the system back key: a confirmation
        // dialog, not an immediate finish.
        if (id == R.id.ab_back) {
            back();
        } else if (id == R.id.btnLaunchApp) {
            // When VersionUtils reports targetApp as unsupported, the click does nothing here.
            if (VersionUtils.isSupported(targetApp)) {
                runApp();
            }
        } else if (id == R.id.btnSetting) {
            // open setting
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.btnShowMenu) {
            // Toggles the tab bar; the button image is updated inside showMenu and hideMenu.
            if (pnlMenu.getVisibility() == View.VISIBLE) {
                hideMenu();
            } else {
                showMenu();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // targetApp must be set before the rest of onCreate, because the title, the overlay
        // fragment and the startup commands all use it. A null value would make the switch below
        // throw NullPointerException.
        targetApp = getTargetApp();

        switch (targetApp) {
            case GOM_PLAYER:
                setTitle(R.string.title_control_player);
                break;
            case GOM_AUDIO:
                setTitle(R.string.title_control_audio);
                break;
            default:
                break;
        }

        // The arrow marks the title as clickable; tapping it opens the dialog for choosing which
        // app to control.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_arrow, 0);
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectTargetApp();
            }
        });

        int initialTabIndex;

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the existing overlay fragment itself.
        // Adding one only when the container is empty keeps a second PlayerControlFragment from
        // being created.
        if (fm.findFragmentById(R.id.pnlOverlayContent) == null) {
            // Initial page
            PlayerControlFragment fragment = PlayerControlFragment.create(targetApp);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.pnlOverlayContent, fragment, "PlayerControlFragment");
            ft.commit();
        }

        // The keys match those written in onSaveInstanceState. A missing menu flag defaults to
        // visible, and a fresh start always expands the overlay.
        if (savedInstanceState != null) {
            initialTabIndex = savedInstanceState.getInt("index");

            if (savedInstanceState.getBoolean("isMenuVisible", true)) {
                showMenu();
            } else {
                hideMenu();
            }

            if (savedInstanceState.getBoolean("expanded")) {
                expandableLayout.expand();
            } else {
                expandableLayout.collapse(false);
            }
        } else {

            initialTabIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX, 0);
            expandableLayout.expand();
        }
        // The listener is set before selectTab. If selectTab notifies listeners, the initial tab's
        // fragment is then loaded through changeView.
        pnlMenu.setOnTabSelectedListener(this);
        pnlMenu.selectTab(initialTabIndex);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Both listeners stay registered until onDestroy. Replies arrive in
        // onResponse(RemoteResponse), and finished downloads arrive in onDownloaded.
        ConnectionManager.getInstance().addListener(this);
        ConnectionManager.getInstance().addDownloadListener(this);

        // The playlist and settings for targetApp are requested at startup. Their replies come
        // back later through the listeners registered above.
        Command command = new Command("playlist", targetApp);
        ConnectionManager.getInstance().sendRequest(command);

        Command settingCommand = new Command("settinginfo", targetApp);
        ConnectionManager.getInstance().sendRequest(settingCommand);
        updateLaunchAppMenu();
        // Dialogs restored after recreation do not carry this activity's listeners, so fresh ones
        // are attached here.
        restoreDialogs();

        // clear restore info
        AppSettings.getInstance().setRestoreInfo(null, null, 0);

        checkVersion();
    }

    private void back() {
        showCloseAlertDialog();
    }

    /**
     * OK closes the connection and finishes the screen; any other button only dismisses. Nothing
     * is done if the activity is already finishing.
     */
    class CloseAlertListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (isFinishing()) {
                return;
            }

            if (which == DialogInterface.BUTTON_POSITIVE) {
                ConnectionManager.getInstance().close();
                ControlActivity.this.finish();
            }
        }
    }

    /**
     * The tag lookup means repeated back presses show at most one confirmation dialog.
     */
    private void showCloseAlertDialog() {
        FragmentManager fm = getSupportFragmentManager();
        MessageDialogFragment df = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_ALERT_CLOSE);
        if (df == null) {
            df = MessageDialogFragment.create(R.string.title_alert,
                    R.string.alert_connection_close, R.string.ok, R.string.cancel);
            df.setOnClickListener(new CloseAlertListener());

            df.show(getSupportFragmentManager(), TAG_DIALOG_ALERT_CLOSE);
        }
    }

    private void showSelectTargetApp() {
        String[] items = getResources().getStringArray(R.array.target_apps);
        FragmentManager fm = getSupportFragmentManager();

        // Preselects the current app. Item 0 is treated as the player and item 1 as audio, the
        // same mapping SelectAppListener uses for which.
        int index = 0;
        if (targetApp == PlayerType.GOM_AUDIO) {
            index = 1;
        }

        ListDialogFragment df = (ListDialogFragment) fm.findFragmentByTag(TAG_DIALOG_SELECT_APP);
        if (df == null) {
            df = ListDialogFragment
                    .createSingleChoice(R.string.title_select_app, items, index,
                            R.string.cancel);
            df.setOnClickListener(new SelectAppListener());

            df.show(getSupportFragmentManager(), TAG_DIALOG_SELECT_APP);
        }
    }

    private void restoreDialogs() {
        FragmentManager fm = getSupportFragmentManager();
        // restore select app dialog
        ListDialogFragment df = (ListDialogFragment) fm
                .findFragmentByTag(TAG_DIALOG_SELECT_APP);
        if (df != null) {
            df.setOnClickListener(new SelectAppListener());
        }
        // restore close alert dialog
        MessageDialogFragment mdf = (MessageDialogFragment) fm
                .findFragmentByTag(TAG_DIALOG_ALERT_CLOSE);
        if (mdf != null) {
            mdf.setOnClickListener(new CloseAlertListener());
        }
    }

    /**
     * Choosing the app already under control only dismisses the dialog. Choosing the other app
     * starts that app's control activity with a tab index and finishes this one, so just one
     * control screen stays open.
     */
    class SelectAppListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (isFinishing()) {
                return;
            }

            // Example: with the mouse tab at index 2 and isMouseMode false, index 2 is passed on.
            // With tab 1 selected, or with mouse mode on, 0 is passed.
            int currentLayoutIndex = pnlMenu.getSelectedTabIndex();

            // keep the tab only for the mouse control tab while isMouseMode is off
            if (currentLayoutIndex != mouseControlTabIndex
                    || ConnectionManager.getInstance().isMouseMode) {
                currentLayoutIndex = 0;
            }

            if (which == 0 && targetApp != PlayerType.GOM_PLAYER) {
                // open control player

                Intent intent = GomPlayerControlActivity.createIntent(ControlActivity.this, currentLayoutIndex);
                startActivity(intent);
                finish();

                // When there is no PC item yet, the install check is skipped and no toast is
                // shown.
                if (ConnectionManager.getInstance().getPcItem() != null
                        && !ConnectionManager.getInstance().getPcItem().isGomPlayerInstalled) {
                    Toast.makeText(ControlActivity.this,
                            R.string.toast_require_update_player, Toast.LENGTH_SHORT).show();
                }
            } else if (which == 1 && targetApp != PlayerType.GOM_AUDIO) {
                // open control audio
                Intent intent = GomAudioControlActivity.createIntent(ControlActivity.this, currentLayoutIndex);
                startActivity(intent);
                finish();

                if (ConnectionManager.getInstance().getPcItem() != null
                        && !ConnectionManager.getInstance().getPcItem().isGomAudioInstalled) {
                    Toast.makeText(ControlActivity.this,
                            R.string.toast_require_update_audio, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // An inner fragment that implements BackHandler may consume back, for example to
        // leave a nested view. Otherwise the close dialog is asked for.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.pnlInnerContent);
        if (f instanceof BackHandler) {
            boolean handled = ((BackHandler) f).back();

            // Only a handled back stops here; a fragment that does not implement BackHandler, or
            // that returns false, leads to the close dialog.
            if (handled == true) {
                return;
            }
        }

        back();
    }

    @Override
    public void showRunProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment df = (DialogFragment) fm.findFragmentByTag(TAG_PROGRESS_DIALOG);
        // The tag lookup keeps repeated calls from showing more than one progress dialog.
        if (df == null) {
            df = ProgressDialogFragment.newInstance(R.string.progress_loading, true);
            df.show(getSupportFragmentManager(), TAG_PROGRESS_DIALOG);
        }

    }

    @Override
    public void dismissRunProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment df = (DialogFragment) fm.findFragmentByTag(TAG_PROGRESS_DIALOG);
        if (df != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException that dismiss can throw
            // once the activity state has been saved.
            df.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreate to restore the tab, the menu visibility and the
        // overlay state.
        outState.putInt("index", pnlMenu.getSelectedTabIndex());

        outState.putBoolean("isMenuVisible", pnlMenu.getVisibility() == View.VISIBLE);
        outState.putBoolean("expanded", expandableLayout.isExpanded());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor listener is removed whenever the screen leaves the foreground and added again
        // in onResume, so flip control works only while the screen is visible.
        sensorManager.unregisterListener(sensorEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        sensorManager.registerListener(sensorEventListener, accSensor, SensorManager.SENSOR_DELAY_NORMAL);

        GRApplication.getInstance().getTracker().trackScreen(this);
    }

    /**
     * Detects flips along the axis through the screen, where gravity reads about +9.8 face up and
     * about -9.8 face down. tiltedDown remembers the last side. Example: starting face up, z =
     * -10.2 sets tiltedDown and sends play; a later z = 10.1 clears it and sends play again.
     * Readings strictly between -10 and 10 change nothing, so a phone lying still sends no
     * repeats.
     */
    SensorEventListener sensorEventListener = new SensorEventListener() {

        boolean tiltedDown = false;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The setting is checked on every event, so switching it takes effect without
            // registering the listener again.
            if (AppSettings.getInstance().isUseOverTurnControl() == false) {
                return;
            }

            float z = event.values[2];

            boolean playCommand = false;
            if (tiltedDown && z >= 10) {
                tiltedDown = false;
                playCommand = true;
            } else if (!tiltedDown && z <= -10) {
                tiltedDown = true;
                playCommand = true;
            }

            if (playCommand) {
                ConnectionManager.getInstance().sendRequest(
                        new Command("play", targetApp));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onConnected() {

    }

    /**
     * On an unexpected drop, the PC, the target app and the current tab are stored as restore info
     * in AppSettings; onCreate clears that info on the next start. In every case the user is told,
     * the screen finishes, and the connection manager is reset.
     */
    @Override
    public void onDisconnected(boolean graceful) {
        Logger.log(TAG, "onDisconnected : " + graceful);
        if (graceful == false) {
            Logger.log(TAG, "save restore PC info");
            PCItem pcItem = ConnectionManager.getInstance().getPcItem();
            if (pcItem != null) {
                AppSettings.getInstance().setRestoreInfo(pcItem, targetApp, pnlMenu.getSelectedTabIndex());
            }
        }

        Toast.makeText(this, R.string.alert_connection_lost, Toast.LENGTH_SHORT).show();

        finish();
        ConnectionManager.getInstance().reset();
    }

    @Override
    public void onConnectFailed(AbstractConnection.ConnectError error) {
        Toast.makeText(this, R.string.alert_connection_failed, Toast.LENGTH_SHORT).show();

        finish();
        ConnectionManager.getInstance().reset();
    }

    /**
     * Every fragment of this manager that implements PlayerStateListener gets the state first.
     * Then the subclass decides whether the playing item changed; only then may the overlay
     * auto-expand and onPlayItemChanged run.
     */
    protected void onPlayerStateReceived(PlayerState state) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f == null) {
                    continue;
                }
                if (f instanceof PlayerStateListener == false) {
                    continue;
                }

                ((PlayerStateListener) f).onPlayerStateUpdated(state);
            }
        }

        if (isPlayItemChanged(state)) {
            Logger.log(TAG, "onPlayItemChanged ) showPlayerControlAfterPlay : " + showPlayerControlAfterPlay + " ,  state :" + state.playState);
            if (showPlayerControlAfterPlay) {
                showOverlayControl();
            }
            onPlayItemChanged();
        }
    }

    abstract boolean isPlayItemChanged(PlayerState state);

    abstract void onPlayItemChanged();

    /**
     * Replies with an empty command name are ignored. "state" replies for another app are dropped,
     * while "playrate" updates the ContentState of whichever app the reply names.
     */
    @Override
    public void onResponse(RemoteResponse response) {
        String command = response.getCommand();
        if (StringUtils.isEmpty(command)) {
            return;
        }

        if ("state".equals(command)) {
            PlayerState state = PlayerState.parse(response);
            if (state != null && targetApp == response.getTargetApp()) {
                onPlayerStateReceived(state);
            }
        } else if ("playrate".equals(command)) {
            Object param = response.getParam("playrate");
            if (param != null) {
                ContentState data = ConnectionManager.getInstance().getData(
                        response.getTargetApp());
                if (data != null && data.playRateRange != null) {
                    // The param must be a numeric String; for example "1.5" is stored as 1.5f. The
                    // value goes into playRateRange.current.
                    data.playRateRange.current = Float.valueOf((String) param);
                }
            }
        } else if ("run".equals(command)) {
            ContentState data = ConnectionManager.getInstance().getData(
                    response.getTargetApp());
            // Only a "run" reply for targetApp changes data here. A loaded app gets its settings
            // requested again if they are missing, plus a lyrics update; an app that is not loaded
            // has its playlists cleared. The launch button is refreshed for any app's reply.
            if (response.getTargetApp() == targetApp) {
                if (data.getLoaded()) {
                    // A loaded app with no playRateRange has not delivered its settings yet, so they
                    // are requested again.
                    if (data.playRateRange == null) {
                        // update settings
                        Command c = new Command("settinginfo", targetApp);
                        ConnectionManager.getInstance().sendRequest(
                                c);
                    }

                    // This request always names PlayerType.GOM_AUDIO, whatever targetApp is.
                    Command lyricsCommand = new Command("lyricsyncupdate", PlayerType.GOM_AUDIO);
                    ConnectionManager.getInstance().sendRequest(lyricsCommand);

                } else {
                    setPlayList(null);
                }
            }

            updateLaunchAppMenu();
        } else if ("disconnect".equals(command)) {
            // A disconnect requested by the remote side ends the connection and then this screen.
            ConnectionManager.getInstance().disconnect();
            ControlActivity.this.finish();
        } else if ("settinginfo".equals(command)) {
            // The subclass parses the reply into the shared ContentState; its return value is not
            // used. Fragments are then given cs.
            if (response.getTargetApp() == targetApp) {
                ContentState cs = ConnectionManager.getInstance().getData(targetApp);
                analyzeAppSettings(response, cs);
                fireAppSettingsUpdated(cs);
            }
        } else if ("remoconinfo".equals(command)) {
            if (response.getTargetApp() == targetApp) {
                ContentState cs = ConnectionManager.getInstance().getData(targetApp);
                analyzeRemoteControlInfo(response, cs);
                fireAppSettingsUpdated(cs);
            }
        }

    }

    protected abstract ContentState analyzeRemoteControlInfo(RemoteResponse response,
                                                             ContentState cs);

    protected abstract ContentState analyzeAppSettings(RemoteResponse response,
                                                       ContentState cs);

    private void fireAppSettingsUpdated(ContentState cs) {
        // The loop runs over a snapshot array, so fragment changes made during a callback do not
        // affect it. Unlike onPlayerStateReceived, fragments that are not added are skipped.
        Fragment[] fragments = getSupportFragmentManager().getFragments().toArray(new Fragment[]{});
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }

            if (!f.isAdded()) {
                continue;
            }

            if (f instanceof AppSettingsListener == false) {
                continue;
            }
            ((AppSettingsListener) f).onAppSettingsUpdated(cs);
        }
    }

    /**
     * The launch button's selected state mirrors whether targetApp is loaded. The method returns
     * quietly if the action bar or the button does not exist yet. getData must not return null
     * here.
     */
    private void updateLaunchAppMenu() {
        if (actionButtons == null) {
            return;
        }
        View btnRun = actionButtons.findViewById(R.id.btnLaunchApp);
        if (btnRun == null) {
            return;
        }

        ContentState data = ConnectionManager.getInstance().getData(targetApp);
        boolean selected = data.getLoaded();

        btnRun.setSelected(selected);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ConnectionManager.getInstance().removeListener(this);
        ConnectionManager.getInstance().removeDownloadListener(this);
    }

    @Override
    public void onTabSelected(int position) {
        Logger.log(TAG, "onTabSelected : " + position);

        changeView(position);
    }

    /**
     * A fragment already found under the item's tag is reused without a transaction. Otherwise a
     * new one replaces whatever pnlInnerContent holds.
     */
    private void changeView(int position) {
        ControlItem controlItem = controlItems.get(position);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(controlItem.fragmentTag);

        if (f == null) {
            f = controlItem.createFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.pnlInnerContent, f, controlItem.fragmentTag);
            ft.commit();
        }

        // The mouse tab collapses the overlay at once. Other tabs only bring the handle back when the
        // overlay is collapsed.
        if (f instanceof MouseControlFragment) {
            expandableLayout.collapse(false);
        } else {
            if (!expandableLayout.isExpanded()) {
                expandableLayout.showExpandButton();
            }
        }
    }

    /**
     * Describes one tab: button icon, button title, and the tag used both to find an existing
     * fragment and to add a new one. Tags must differ between items, or changeView would reuse
     * another tab's fragment.
     */
    public static abstract class ControlItem {
        public int iconRes;
        public int titleRes;
        public String fragmentTag;

        public ControlItem(int iconRes, int titleRes, String fragmentTag) {
            super();
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.fragmentTag = fragmentTag;
        }

        public abstract Fragment createFragment();
    }

    // ///////////////////////////////
    // Display Player Message

    Runnable hideMessageRunnable = new Runnable() {

        @Override
        public void run() {
            hidePlayerMessage();
        }
    };

    /**
     * Removing the pending hide before posting again keeps each message on screen a full 1000 ms
     * after the latest call. Example: messages at t=0 and t=600 ms stay up until t=1600 ms. The
     * background is a semi-transparent black.
     */
    public void showPlayerMessage(String msg) {
        handler.removeCallbacks(hideMessageRunnable);

        pnlOverlay.setBackgroundColor(0xBB000000);
        txtOverlayMessage.setText(msg);
        txtOverlayMessage.setVisibility(View.VISIBLE);

        handler.postDelayed(hideMessageRunnable, 1000);
    }

    /**
     * Resets the overlay to transparent and empty. It is called by the delayed runnable and can
     * also be called directly.
     */
    public void hidePlayerMessage() {
        pnlOverlay.setBackgroundColor(Color.TRANSPARENT);
        txtOverlayMessage.setText("");
        txtOverlayMessage.setVisibility(View.INVISIBLE);
    }

    // ///////////////////////////////

    public int getMenuHeight() {
        return pnlMenu.getHeight();
    }

    /**
     * The btnShowMenu image is swapped to show which way the next tap will move the tab bar.
     */
    public void hideMenu() {
        pnlMenu.setVisibility(View.GONE);
        View btnShowMenu = actionButtons.findViewById(R.id.btnShowMenu);
        if (btnShowMenu != null) {
            ((ImageButton) btnShowMenu).setImageResource(R.drawable.ic_up_selector);
        }
    }

    public void showMenu() {
        pnlMenu.setVisibility(View.VISIBLE);
        View btnShowMenu = actionButtons.findViewById(R.id.btnShowMenu);
        if (btnShowMenu != null) {
            ((ImageButton) btnShowMenu).setImageResource(R.drawable.ic_dropdown_selector);
        }
    }

    @Override
    public void onDownloadStarted(BinaryDownloader downloader) {
    }

    @Override
    public void onDownloadPrepared(BinaryDownloader downloader) {
    }

    /**
     * Only successful PLAYLIST downloads for targetApp are parsed. The parser reports back through
     * onResponse(PlayListParser) or onFailure, both set up by setListener(this). The payload is
     * released after parse returns, and only when it held bytes.
     */
    @Override
    public void onDownloaded(boolean success, BinaryDownloader downloader) {
        // receive data
        // parse as playlists
        if (!success) {
            return;
        }

        if (downloader.getContentType() == ContentType.PLAYLIST && downloader.getPlayerType() == targetApp) {
            AlbumArtPayload payload = (AlbumArtPayload) downloader.getPayload();
            byte[] buf = payload.getBytes();

            if (buf != null) {
                XmlResponseParser<PlayListParser> parser = new AsxParser();
                parser.setListener(this);
                parser.parse(new ByteArrayInputStream(buf));

                payload.release();
            }
        }

    }

    /**
     * A playlist that cannot be parsed clears the stored playlists rather than keeping old ones.
     */
    @Override
    public void onFailure() {
        // clear PlayList
        setPlayList(null);
    }

    @Override
    public void onResponse(PlayListParser parser) {
        ArrayList<PlayList> playLists = parser.playLists;
        setPlayList(playLists);
    }

    /**
     * Keeps only playlists whose staticName is empty, "0" or "1", removing the rest in place from
     * the caller's list. Example: names "", "0" and "3" leave the first two. A null list is stored
     * as is, which clears the playlists. The result goes into targetApp's ContentState and, if the
     * pager fragment is added, into that fragment.
     */
    public void setPlayList(ArrayList<PlayList> list) {
        Logger.log(TAG, "setPlayList : " + (list == null ? null : list.size()));

        if (list != null) {
            for (Iterator<PlayList> iter = list.iterator(); iter.hasNext(); ) {
                PlayList pl = iter.next();
                if (!TextUtils.isEmpty(pl.staticName) && !pl.staticName.equals("0") && !pl.staticName.equals("1")) {
                    iter.remove();
                }
            }
        }

        ContentState cs = ConnectionManager.getInstance().getData(targetApp);
        cs.playLists = list;

        // Whatever fragment holds this tag is cast to PlayListPagerFragment, so a ControlItem
        // using the tag must create that type.
        Fragment f = getSupportFragmentManager().findFragmentByTag("PlayListPagerFragment");
        if (f != null && f.isAdded()) {
            ((PlayListPagerFragment) f).setPlayList(list);
        }
    }
}
