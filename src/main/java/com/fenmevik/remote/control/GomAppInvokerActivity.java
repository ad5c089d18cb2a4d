/*
 * Base activity that starts a remote player app, plays files in it or adds files to its playlist,
 * with the player chosen by the subclass through getTargetApp. runApp and runAppWithFiles send
 * commands through the ConnectionManager singleton. They show a "please wait" dialog when that
 * player's ContentState is not yet loaded. RunResponseListener is registered in onCreate and
 * removed in onDestroy; it closes that dialog when a matching "run" response arrives, then checks
 * the version. addToPlayList drives an AddToPlayListAction whose callback shows and hides a second
 * progress dialog. A pending action survives activity recreation through a flag in the saved state
 * and is given the cached playlists on resume.
 */
package com.fenmevik.remote.control;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.BaseActivity;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.AlertDialogBuilder;
import com.fenmevik.remote.common.ProgressDialogFragment;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.PlayList;
import com.fenmevik.remote.data.PlayerType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

public abstract class GomAppInvokerActivity extends BaseActivity {
    private static final String TAG_PROGRESS_DIALOG_FOR_PLAYLIST =
            "GomAppInvokerActivity.ProgressDialog.PlayList";
    private static final String TAG_PROGRESS_DIALOG_RUN =
            "GomAppInvokerActivity.ProgressDialog.Run";
    /**
     * Non-null only while a playlist add is pending: set by addToPlayList or rebuilt in onCreate,
     * cleared by PlayListCallback.onCallbackReset; onSaveInstanceState and onResume both key off
     * it.
     */
    private AddToPlayListAction action;
    private RunResponseListener listener;

    /**
     * Uses dismissAllowingStateLoss because this can run from a callback after the activity state
     * was saved, where a plain dismiss would throw.
     */
    private void dismissPlayListProgressDialog() {
        DialogFragment df = (DialogFragment)getSupportFragmentManager()
                .findFragmentByTag(TAG_PROGRESS_DIALOG_FOR_PLAYLIST);
        if (df != null) {
            df.dismissAllowingStateLoss();
        }
    }

    private void showGomAppUpdateAlertDialog(String version, PlayerType type) {
        // No dialog is shown once the activity is finishing, since its window is going away.
        if (isFinishing()) {
            return;
        }

        String msg = null;
        // Any player type other than GOM_PLAYER gets the audio wording.
        if (type == PlayerType.GOM_PLAYER) {
            msg = getString(R.string.cf_dialog_msg_update_is_available_for_gom_player_n, version);
        } else {
            msg = getString(R.string.cf_dialog_msg_update_is_available_for_gom_audio_n, version);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_title_update);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.getDialog().show();
    }

    private void showPlayListProgressDialog() {
        // The tag lookup keeps a second dialog from stacking on one already shown, including one
        // the FragmentManager restored after recreation.
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(TAG_PROGRESS_DIALOG_FOR_PLAYLIST);
        if (frag == null) {
            DialogFragment df = ProgressDialogFragment.newInstance(R.string.common_msg_please_wait, true);
            df.show(fm, TAG_PROGRESS_DIALOG_FOR_PLAYLIST);
        }
    }

    public void addToPlayList(FileItem item) {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        list.add(item);
        addToPlayList(list);
    }

    protected void checkVersion() {
        // The update alert appears only when both versions are non-empty and isVersionAtLeast
        // reports the launched version short of the required one; the required version is shown in
        // the message.
        ContentState state = ConnectionManager.getInstance().getData(getTargetApp());

        if (!StringUtils.isEmpty(state.launchedVersion) && !StringUtils.isEmpty(state.requiredVersion)
                && !VersionUtils.isVersionAtLeast(state.launchedVersion, state.requiredVersion)) {
            showGomAppUpdateAlertDialog(state.requiredVersion, getTargetApp());
        }
    }

    public void dismissRunProgressDialog() {
        DialogFragment df = (DialogFragment)getSupportFragmentManager()
                .findFragmentByTag(TAG_PROGRESS_DIALOG_RUN);
        if (df != null) {
            df.dismissAllowingStateLoss();
        }
    }

    @Override
    protected boolean enableAdBanner() {
        return false;
    }

    /**
     * Chosen by the subclass; every state lookup, command and response filter in this class uses
     * it.
     */
    protected abstract PlayerType getTargetApp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag saved in onSaveInstanceState decides whether a pending action existed; it is
        // rebuilt with a fresh callback bound to this new instance before its own state is
        // restored.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("addToPlayListAction", false)) {
                action = new AddToPlayListAction(this,
                        getSupportFragmentManager(), getTargetApp());
                action.setCallback(new PlayListCallback(this));
                action.restoreState(savedInstanceState);
            }
        }

        // Registered for the whole activity lifetime; the listener holds only a weak reference, so
        // the long-lived ConnectionManager does not keep the activity alive.
        listener = new RunResponseListener(this);
        ConnectionManager.getInstance().addListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ConnectionManager.getInstance().removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ContentState state = ConnectionManager.getInstance().getData(getTargetApp());
        // If the player already reports a loaded state on return, any leftover run dialog is
        // closed.
        if (state.getLoaded()) {
            dismissRunProgressDialog();
        }

        // A pending action is handed the playlists already cached in the state; when none are
        // cached, it is given nothing here.
        if (action != null && !action.isIdle()) {
            ArrayList<PlayList> playLists = state.playLists;
            if (playLists != null) {
                action.onPlayListReceived(playLists);
            } else {
                action.isIdle();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Marks a pending action so onCreate knows to rebuild it before calling restoreState.
        if (action != null) {
            outState.putBoolean("addToPlayListAction", true);
            action.saveState(outState);
        }
    }

    public void runApp() {
        ContentState state = ConnectionManager.getInstance().getData(getTargetApp());
        // The dialog appears only while the player is not loaded, but the "run" command is sent
        // either way; RunResponseListener later closes the dialog.
        if (!state.getLoaded()) {
            showRunProgressDialog();
        }
        ConnectionManager.getInstance().sendRequest(new Command("run", getTargetApp()));
    }

    public void runAppWithFiles(FileItem item) {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        list.add(item);
        runAppWithFiles(list);
    }

    /**
     * Empty hook, called by runAppWithFiles after its command is sent; subclasses may override it.
     */
    public void setPlayFileRequested() {
    }

    public void showRunProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(TAG_PROGRESS_DIALOG_RUN);
        if (frag == null) {
            DialogFragment df = ProgressDialogFragment.newInstance(R.string.common_msg_please_wait, true);
            df.show(fm, TAG_PROGRESS_DIALOG_RUN);
        }
    }

    public void addToPlayList(ArrayList<FileItem> list) {
        // Replaces any earlier action; its callback shows the playlist progress dialog when ready
        // and, on reset, dismisses it and clears this field.
        action = new AddToPlayListAction(this, getSupportFragmentManager(), getTargetApp());
        action.setCallback(new PlayListCallback(this));
        action.addToPlayList(list);
    }

    public void runAppWithFiles(ArrayList<FileItem> list) {
        ContentState state = ConnectionManager.getInstance().getData(getTargetApp());
        if (!state.getLoaded()) {
            showRunProgressDialog();
        }

        Command cmd = new Command("playwithplaylist", getTargetApp());
        
        // The "ppathlist" parameter holds each item's parentPath in list order; an empty list
        // sends an empty array.
        JSONArray jsonPlayList = new JSONArray();
        for(FileItem item : list){
         jsonPlayList.put(item.parentPath);
        }
        
        cmd.putParam("ppathlist", jsonPlayList);
        
        ConnectionManager.getInstance().sendRequest(cmd);

        setPlayFileRequested();
    }

    /**
     * Holds a weak reference and checks isFinishing, so callbacks that arrive after the activity
     * is gone do nothing.
     */
    class PlayListCallback implements AddToPlayListAction.ActionCallback {
        WeakReference<GomAppInvokerActivity> activity;

        PlayListCallback(GomAppInvokerActivity activity) {
            this.activity = new WeakReference<GomAppInvokerActivity>(activity);
        }

        @Override
        public void onCallbackReset() {
            GomAppInvokerActivity activity = this.activity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissPlayListProgressDialog();
                // Clearing the field stops onSaveInstanceState from flagging the action and
                // onResume from feeding it.
                activity.action = null;
            }
        }

        @Override
        public void onCallbackReady() {
            GomAppInvokerActivity activity = this.activity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.showPlayListProgressDialog();
            }
        }
    }

    /**
     * Static, so it captures the activity only through the weak reference; connection events are
     * ignored and only "run" responses are handled.
     */
    static class RunResponseListener implements AbstractConnection.ConnectionListener<RemoteResponse> {
        WeakReference<GomAppInvokerActivity> activity;

        RunResponseListener(GomAppInvokerActivity activity) {
            this.activity = new WeakReference<GomAppInvokerActivity>(activity);
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onConnectFailed(AbstractConnection.ConnectError error) {
        }

        @Override
        public void onDisconnected(boolean error) {
        }

        @Override
        public void onResponse(RemoteResponse response) {
            String command = response.getCommand();
            if (StringUtils.isEmpty(command)) {
                return;
            }

            GomAppInvokerActivity activity = this.activity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if ("run".equals(command)) {
                ContentState state = ConnectionManager.getInstance()
                        .getData(response.getTargetApp());

                // Responses for another player are ignored; the version check runs only once that
                // player's state is loaded.
                if (response.getTargetApp() == activity.getTargetApp()) {
                    activity.dismissRunProgressDialog();

                    if (state.getLoaded()) {
                        activity.checkVersion();
                    }
                }
            }
        }
    }
}
