/*
 * Runs one connection attempt to a PC, from opening the socket through the login handshake to
 * opening a control screen. connect() creates a direct or relay socket and registers this
 * presenter as its listener. onConnected then sends either a reconnect or a login command.
 * onResponse reads the login result code: success fills the PCItem and ConnectionManager data and
 * starts a control activity; codes 2–4 open code entry, whose answer returns through
 * onInputCodeResult as an auth command; any other code is reported as a failure. The loggedIn,
 * cancelled and connectFailed flags decide how later callbacks behave, and after a successful
 * login the handler detaches this listener.
 */
package com.fenmevik.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.control.GomAudioControlActivity;
import com.fenmevik.remote.control.GomPlayerControlActivity;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.net.http.RelaySocket;

import java.lang.ref.WeakReference;

public class ConnectionPresenter implements AbstractConnection.ConnectionListener<RemoteResponse> {

    private ConnectionListFragment fragment;
    private SocketConnection connection;
    private PCItem pcItem;
    /**
     * Set only on a successful login, after which onResponse ignores further responses and
     * cancel() does nothing.
     */
    private boolean loggedIn = false;
    /**
     * Set by cancel(); it suppresses failure messages in onConnectFailed, but the cleanup there
     * still runs.
     */
    private boolean cancelled = false;
    private boolean inputCodeMode = false;
    private boolean reconnect = false;
    /**
     * Once set, onDisconnected skips its "disconnected" toast, because the failure has already
     * been handled.
     */
    private boolean connectFailed = false;
    private Handler handler;

    public ConnectionPresenter(ConnectionListFragment fragment, PCItem item) {
        this.fragment = fragment;
        pcItem = item;
        // A Handler built without a Looper binds to the Looper of the thread that constructs the
        // presenter, so detachListener runs on that thread.
        handler = new PresenterHandler(this);
    }

    // Detaches this presenter from the connection once login has succeeded.
    private void detachListener() {
        connection.removeListener(this);
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    @Override
    public void onConnectFailed(AbstractConnection.ConnectError error) {
        connectFailed = true;

        if (!cancelled)
            switch (error) {
                case FAILED:
                    showMessage(R.string.connection_failed);
                    break;
                case SERVER_REJECTED:
                    break;
                case ALREADY_CONNECTED:
                    showMessage(R.string.connected_other_device);
                    break;
                // A failed direct socket falls back to a relay attempt through the fragment,
                // passing reconnect on so the relay path restores the session in the same way. A
                // failure that is already on a relay only shows a message.
                case SOCKET_FAILED:
                    if (!pcItem.isRelayServer)
                        fragment.connectRelay(pcItem, false, reconnect);
                    else
                        showMessage(R.string.connection_failed);
                    break;
                default:
                    showMessage(R.string.connection_failed);
            }
        // These steps run even after a cancel, so the progress dialog and the ConnectionManager
        // state are cleared on every failure.
        fragment.dismissProgressDialog();
        ConnectionManager.getInstance().reset();
        GRApplication.getInstance().getTracker().
                trackEvent("connection", "connect_failed", connection instanceof RelaySocket ? "relay" : "local");
    }

    @Override
    public void onConnected() {
        // A relay socket must be told which host to reach before the login or recon command is
        // queued behind it.
        if (connection instanceof RelaySocket)
            ((RelaySocket) connection).connectHost(pcItem.deviceId);

        ConnectionManager.getInstance().setTarget(pcItem, connection);

        String udid = AppSettings.getInstance().getDeviceId(GRApplication.getInstance());

        // The recon path needs the restore code saved by an earlier successful login. For example,
        // reconnect=true with an empty restoreCode still sends a full login.
        if (reconnect && !StringUtils.isEmpty(pcItem.restoreCode)) {
            Command command = new Command("recon", null);
            command.putArgument("restorecode", pcItem.restoreCode);
            command.putArgument("udid", udid);
            connection.enqueueRequest(command);
        } else {
            Command command = new Command("login", null);
            command.putArgument("platform", "Android");
            command.putArgument("os", Build.VERSION.RELEASE);
            command.putArgument("udid", udid);
            command.putArgument("name", Build.MODEL);
            command.putArgument("protocolver", "1.1");
            connection.enqueueRequest(command);
        }
    }

    @Override
    public void onDisconnected(boolean closedByUser) {
        // Skips all UI work once the fragment is no longer attached.
        if (!fragment.isAdded())
            return;

        // The toast appears only for unexpected drops: not closed by the user and not following a
        // failure that was already reported.
        if (!closedByUser && !connectFailed)
            Toast.makeText(fragment.getContext(), R.string.disconnected, Toast.LENGTH_SHORT).show();
        fragment.dismissProgressDialog();
    }

    public void cancel() {
        // After login the connection is in use by the control screen, so a late cancel must not
        // close it.
        if (loggedIn)
            return;

        cancelled = true;
        ConnectionManager.getInstance().close();
        Toast.makeText(fragment.getContext(), R.string.connection_canceld, Toast.LENGTH_SHORT).show();
        fragment.dismissProgressDialog();
    }

    public void connect() {
        loggedIn = false;
        if (!pcItem.isRelayServer) {
            connection = new SocketConnection(pcItem.ipAddress, pcItem.port);
        } else {
            connection = new RelaySocket(pcItem.ipAddress, pcItem.port);
        }
        connection.addListener(this);
        connection.connect();
    }

    public void setInputCodeMode(boolean inputCodeMode) {
        this.inputCodeMode = inputCodeMode;
    }

    private void showMessage(int messageResId) {
        if (!fragment.isAdded())
            return;

        // An id of 0 or less means there is no message to show.
        if (messageResId > 0)
            Toast.makeText(GRApplication.getInstance(), messageResId, Toast.LENGTH_SHORT).show();
    }

    private void reportFailure(AbstractConnection.ConnectError error) {
        connection.notifyConnectFailed(error);
        // the rejected connection is closed too, not only dropped from ConnectionManager
        connection.close();
    }

    @Override
    public void onResponse(RemoteResponse response) {
        if (!fragment.isAdded())
            return;

        // Only the first successful login is acted on; any later responses are dropped.
        if (loggedIn)
            return;

        String command = response.getCommand();
        if (StringUtils.isEmpty(command))
            return;

        if (command.equals("login")) {
            String resultCodeString = response.getArgument("resultcode");
            if (StringUtils.isEmpty(resultCodeString)) {
                reportFailure(AbstractConnection.ConnectError.FAILED);
                return;
            }

            // "0" is the only success code; every other value goes to the else branch.
            if (resultCodeString.equals("0")) {//login success
                loggedIn = true;

                String nameFromServer = response.getArgument("name");
                if (!StringUtils.isEmpty(nameFromServer))
                    pcItem.name = nameFromServer;

                // Stored even when it is null; onConnected reads it on a later reconnect.
                pcItem.restoreCode = response.getArgument("restorecode");
                fragment.dismissProgressDialog();

                // Removing the listener is posted as a handler message instead of running inside
                // this connection callback.
                handler.sendEmptyMessage(0);

                String gomPlayerInstalledString = response.getArgument("gomplayerinstalled");
                // Only the exact value "1" counts as installed; null, empty or any other value
                // gives false.
                pcItem.isGomPlayerInstalled = (!StringUtils.isEmpty(gomPlayerInstalledString) && gomPlayerInstalledString.equals("1"));

                String gomAudioInstalledString = response.getArgument("gomaudioinstalled");
                pcItem.isGomAudioInstalled = (!StringUtils.isEmpty(gomAudioInstalledString) && gomAudioInstalledString.equals("1"));

                ContentState gomPlayerData = ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
                gomPlayerData.requiredVersion = response.getArgument("gomplayerrequiredver");
                gomPlayerData.launchedVersion = response.getArgument("gomplayerlaunchedver");

                ContentState gomAudioData = ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO);
                gomAudioData.requiredVersion = response.getArgument("gomaudiorequiredver");
                gomAudioData.launchedVersion = response.getArgument("gomaudiolaunchedver");

                pcItem.protocolVersion = response.getArgument("protocolver");


                fragment.recentDeviceStore.add(pcItem);

                Intent intent;
                PlayerType type;
                int idx = 0;

                // A reconnect returns to the last player type and screen index; a fresh login uses
                // the default type with screen index 0.
                if (reconnect) {
                    type = AppSettings.getInstance().getLastPlayerType();
                    idx = AppSettings.getInstance().getRestoreScreenIndex();
                } else
                    type = AppSettings.getInstance().getDefaultPlayerType();

                // Only these two types open an activity; any other value starts nothing.
                switch (type) {
                    case GOM_PLAYER:
                        // This is only a warning; the control activity opens anyway.
                        if (!pcItem.isGomPlayerInstalled)
                            showMessage(R.string.gom_player_not_installed);

                        intent = GomPlayerControlActivity.createIntent(fragment.getContext(), idx);
                        // Results under 9003 reach onInputCodeResult, which ignores every request
                        // code except 9000.
                        fragment.startActivityForResult(intent, 9003);
                        break;
                    case GOM_AUDIO:
                        if (!pcItem.isGomAudioInstalled)
                            showMessage(R.string.gom_audio_not_installed);

                        intent = GomAudioControlActivity.createIntent(fragment.getContext(), idx);
                        fragment.startActivityForResult(intent, 9003);
                        break;
                }
                boolean relay = ConnectionManager.getInstance().isHttpConnection();
                GRApplication.getInstance().getTracker().trackEvent("connection", "connected", relay ? "relay" : "local");
            } else {
                // Codes 2, 3 and 4 all open code entry. Code "4" first shows an invalid-code
                // toast, so the user is asked again.
                if (resultCodeString.equals("2") || resultCodeString.equals("3") || resultCodeString.equals("4")) {

                    if (resultCodeString.equals("4"))
                        Toast.makeText(fragment.getContext(), R.string.inputcode_invalid, Toast.LENGTH_SHORT).show();


                    Intent intent = InputCodeActivity.createIntent(fragment.getContext(), pcItem, 1, inputCodeMode);
                    fragment.startActivityForResult(intent, 9000);
                } else if (resultCodeString.equals("5"))
                    reportFailure(AbstractConnection.ConnectError.ALREADY_CONNECTED);
                else if (resultCodeString.equals("6"))
                    reportFailure(AbstractConnection.ConnectError.FAILED);
                else if (resultCodeString.equals("7"))
                    reportFailure(AbstractConnection.ConnectError.SERVER_REJECTED);
                else
                    reportFailure(AbstractConnection.ConnectError.FAILED);
            }
        }
    }

    /**
     * Acts only on request code 9000. An OK result with extras sends the entered "number" as an
     * auth command; anything else is treated like a cancel.
     */
    public void onInputCodeResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 9000:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String num = data.getExtras().getString("number");
                    Command command = new Command("auth", null);
                    command.putArgument("authcode", num);
                    connection.enqueueRequest(command);
                } else {

                    ConnectionManager.getInstance().close();
                    Toast.makeText(fragment.getContext(), R.string.connection_canceld, Toast.LENGTH_SHORT).show();
                    fragment.dismissProgressDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The handler is static and holds only a weak reference, so a queued message does not keep the
     * presenter, or the fragment it holds, alive.
     */
    static class PresenterHandler extends Handler {
        WeakReference<ConnectionPresenter> presenter;

        PresenterHandler(ConnectionPresenter presenter) {
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the presenter has already been collected, the message does nothing.
            ConnectionPresenter p = presenter.get();
            if (p != null)
                p.detachListener();
        }
    }
}
