/*
 * Base activity for screens that start a remote player and send it files; subclasses choose the
 * target app through getPlayerType, and every state read and command here uses it. Starting the
 * player or a playlist shows a tagged progress dialog unless the stored state already reports
 * isLocked(). A connection listener, registered in onCreate and removed in onDestroy, dismisses
 * that dialog when a "run" message for this player arrives, and it may then show an update alert.
 * Adding to a playlist is delegated to an AddToPlayListAction, which is saved with the instance
 * state and rebuilt on recreation until its callback reports it finished.
 */
package com.fenmevik.remote.control;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenmevik.remote.BaseActivity;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.AlertDialogBuilder;
import com.fenmevik.remote.common.ProgressDialogFragment;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.MediaInfo;
import com.fenmevik.remote.net.Connection;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;
import com.fenmevik.remote.net.command.CommandMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

public abstract class InvokerActivity extends BaseActivity {

    /**
     * Set by showAddToPlaylistDialog and cleared by PlayListCallback.onFinished; while it is
     * non-null it is saved and restored across recreation.
     */
    private AddToPlayListAction addToPlaylistController;
    private RunResultListener runResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is rebuilt only when the saved flag shows that one was active. It gets a
        // fresh callback bound to this instance before its saved state is restored.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("addToPlayListAction", false)) {
                addToPlaylistController = new AddToPlayListAction(this,
                        getSupportFragmentManager(), getPlayerType());
                addToPlaylistController.setCallback(new PlayListCallback(this));
                addToPlaylistController.restoreState(savedInstanceState);
            }
        }

        // A new listener is created for each activity instance and unregistered in onDestroy, so
        // exactly one is registered per instance lifetime.
        runResultListener = new RunResultListener(this);
        RemoteSession.getInstance().addConnectionListener(runResultListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemoteSession.getInstance().removeConnectionListener(runResultListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A run that finished while the activity was paused would leave its progress dialog open;
        // a locked state on resume dismisses it.
        MediaInfo mediaInfo = RemoteSession.getInstance().selectState(getPlayerType());
        if (mediaInfo.isLocked()) {
            dismissRunProgress();
        }
        // An unfinished playlist action receives the currently stored item list whenever one is
        // present.
        if (addToPlaylistController != null && !addToPlaylistController.isIdle()) {
            if (mediaInfo.items != null) {
                addToPlaylistController.onListUpdated(mediaInfo.items);
            } else {
                addToPlaylistController.isIdle();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (addToPlaylistController != null) {
            outState.putBoolean("addToPlayListAction", true);
            addToPlaylistController.saveState(outState);
        }
    }

    @Override
    protected boolean enableAdBanner() {
        return false;
    }

    static class RunResultListener implements
            Connection.ConnectionListener<CommandMessage> {

        /**
         * The session singleton holds this listener, so the activity is referenced weakly;
         * messages that arrive after it is collected or finishing are ignored.
         */
        WeakReference<InvokerActivity> activity;

        RunResultListener(InvokerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onError(Connection.ConnectError error) {

        }

        @Override
        public void onMessage(CommandMessage msg) {
            String command = msg.getCommand();
            if (!StringUtils.isBlank(command)) {
                InvokerActivity act = activity.get();
                if (act == null || act.isFinishing()) {
                    return;
                }
                // Only "run" messages for this activity's player end the run progress. If the
                // stored state for that app is then locked, showErrorDialog runs, and it may show
                // an update alert.
                if ("run".equals(command)) {
                    MediaInfo mediaInfo = RemoteSession.getInstance().selectState(
                            msg.getTargetApp());
                    if (msg.getTargetApp() == act.getPlayerType()) {
                        act.dismissRunProgress();
                        if (mediaInfo.isLocked()) {
                            act.showErrorDialog();
                        }
                    }
                }
            }
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
        }
    }

    private void showUpdateAlert(final String version, final GomApp app) {
        if (isFinishing()) {
            return;
        }
        String message;
        // Any app other than GOM_PLAYER gets the audio player's message. The OK button has no
        // listener attached.
        if (app == GomApp.GOM_PLAYER) {
            message = getString(R.string.alert_gomplayer_update, version);
        } else {
            message = getString(R.string.alert_gomaudio_update, version);
        }
        new AlertDialogBuilder(this)
                .setTitle(R.string.alert)
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        null)
                .getDialog()
                .show();
    }

    /**
     * The update alert appears only when path and title are both non-blank and
     * isVersionAtLeast(path, title) returns false. The title is shown as the version.
     */
    protected void showErrorDialog() {
        MediaInfo mediaInfo = RemoteSession.getInstance().selectState(getPlayerType());
        if (!StringUtils.isBlank(mediaInfo.path) && !StringUtils.isBlank(mediaInfo.title)
                && !VersionUtils.isVersionAtLeast(mediaInfo.path, mediaInfo.title)) {
            showUpdateAlert(mediaInfo.title, getPlayerType());
        }
    }

    public void onPlaylistUpdated() {
    }

    /**
     * Each progress dialog has its own tag and is created only when none with that tag exists, so
     * repeated calls show a single dialog.
     */
    private void showPlayListProgress() {
        if (getSupportFragmentManager().findFragmentByTag(
                "GomAppInvokerActivity.ProgressDialog.PlayList") == null) {
            ProgressDialogFragment.newInstance(R.string.alert_process, true)
                    .show(getSupportFragmentManager(),
                            "GomAppInvokerActivity.ProgressDialog.PlayList");
        }
    }

    private void dismissPlayListProgress() {
        // dismissAllowingStateLoss lets this run even after the state has been saved, such as from
        // a session callback; if no dialog is found, nothing happens.
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                "GomAppInvokerActivity.ProgressDialog.PlayList");
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    public void showRunProgress() {
        if (getSupportFragmentManager().findFragmentByTag(
                "GomAppInvokerActivity.ProgressDialog.Run") == null) {
            ProgressDialogFragment.newInstance(R.string.alert_process, true)
                    .show(getSupportFragmentManager(),
                            "GomAppInvokerActivity.ProgressDialog.Run");
        }
    }

    public void dismissRunProgress() {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                "GomAppInvokerActivity.ProgressDialog.Run");
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * The progress dialog appears only when the stored state is not locked, but the run command is
     * sent in both cases.
     */
    public void runPlayer() {
        if (!RemoteSession.getInstance().selectState(getPlayerType()).isLocked()) {
            showRunProgress();
        }
        RemoteSession.getInstance().sendCommand(
                new Command("run", getPlayerType()));
    }

    public void playItem(FileItem item) {
        ArrayList<FileItem> playlist = new ArrayList<>();
        playlist.add(item);
        playPlaylist(playlist);
    }

    public void addToPlaylist(FileItem item) {
        ArrayList<FileItem> playlist = new ArrayList<>();
        playlist.add(item);
        showAddToPlaylistDialog(playlist);
    }

    /**
     * Each item's parentPath goes into the ppathlist array in list order; an empty list still
     * sends the command, with an empty array. onPlaylistUpdated is an empty hook here that
     * subclasses may override.
     */
    public void playPlaylist(ArrayList<FileItem> items) {
        if (!RemoteSession.getInstance().selectState(getPlayerType()).isLocked()) {
            showRunProgress();
        }
        Command command = new Command("playwithplaylist", getPlayerType());
        JSONArray files = new JSONArray();
        for (FileItem item : items) {
            files.put(item.parentPath);
        }
        command.setExtra("ppathlist", files);
        RemoteSession.getInstance().sendCommand(command);
        onPlaylistUpdated();
    }

    public void showAddToPlaylistDialog(ArrayList<FileItem> items) {
        // Any earlier controller is replaced by a new one for these items.
        addToPlaylistController = new AddToPlayListAction(this, getSupportFragmentManager(),
                getPlayerType());
        addToPlaylistController.setCallback(new PlayListCallback(this));
        addToPlaylistController.addToPlayList(items);
    }

    class PlayListCallback
            implements AddToPlayListAction.AddToPlayListCallback {

        WeakReference<InvokerActivity> activity;

        PlayListCallback(InvokerActivity fragment) {
            activity = new WeakReference<>(fragment);
        }

        @Override
        public void onStarted() {
            InvokerActivity act = activity.get();
            if (act == null || act.isFinishing()) {
                return;
            }
            act.showPlayListProgress();
        }

        @Override
        public void onFinished() {
            InvokerActivity act = activity.get();
            if (act == null || act.isFinishing()) {
                return;
            }
            act.dismissPlayListProgress();
            // Clearing the field keeps a finished action from being saved and restored on the next
            // recreation.
            act.addToPlaylistController = null;
        }
    }

    protected abstract GomApp getPlayerType();
}
