/*
 * Runs one connection attempt to a PC and reacts to its callbacks. connect() opens a plain or
 * relay socket with this object as listener, onConnected() sends a reconnect or login command, and
 * onResponse() reads the login reply to store the PC's details and open a control screen, or to
 * ask for an auth code. The code comes back through onActivityResult() and is sent as an "auth"
 * command. The flags loggedIn, cancelled and gotResult are shared between the callbacks;
 * reconnecting and forceAuth are only read inside callbacks, so they matter only if set before
 * those arrive.
 */
package com.fenmevik.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.control.GomAudioControlActivity;
import com.fenmevik.remote.control.GomPlayerControlActivity;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.MediaInfo;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.net.Connection;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;
import com.fenmevik.remote.net.command.CommandMessage;
import com.fenmevik.remote.net.command.SocketConnection;
import com.fenmevik.remote.net.http.RelaySocket;

import java.lang.ref.WeakReference;

public class RemoteConnectController implements Connection.ConnectionListener<CommandMessage> {
	/**
	 * A handler with a weak reference, so a queued message does not keep the controller alive. Any
	 * message it receives, whatever its what value, detaches the controller from the connection.
	 */
	static class WeakHandler extends Handler {
		WeakReference<RemoteConnectController> owner;

		WeakHandler(RemoteConnectController owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(final Message msg) {
			RemoteConnectController controller = this.owner.get();
			if (controller != null) {
				controller.onAuthenticated();
			}
		}
	};

	private ConnectionListFragment fragment;
	private PCItem pcItem;
	private SocketConnection connection;
	private Handler handler;
	/**
	 * Becomes true on result code "0". After that, onResponse ignores every further message and
	 * cancel() does nothing.
	 */
	private boolean loggedIn = false;
	/**
	 * Set only by cancel(). It stops onConnectFailed from showing toasts or retrying, but cleanup
	 * still runs.
	 */
	private boolean cancelled = false;
	private boolean forceAuth = false;
	private boolean reconnecting = false;
	/**
	 * Set by onConnectFailed so that onDisconnected does not add a second "disconnected" toast for
	 * the same failure.
	 */
	private boolean gotResult = false;

	public RemoteConnectController(ConnectionListFragment fragment, PCItem item) {
		this.fragment = fragment;
		pcItem = item;
		handler = new WeakHandler(this);
	}

	/**
	 * Does nothing once the fragment is detached, or for a resource id of zero or below.
	 */
	private void showToast(int resId) {
		if (fragment.isAdded() && resId > 0) {
			Toast.makeText(GRApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
		}
	}
	private void reportStatus(Connection.ConnectError error) {
		connection.notifyError(error);
	}

	/**
	 * Called only from WeakHandler after a successful login, so no further connection callbacks
	 * reach this controller.
	 */
	private void onAuthenticated() {
		connection.removeListener(this);
	}

	/**
	 * Resets loggedIn so that a controller can be reused for a new attempt. The listener is
	 * registered before startConnect() so that no early callback is missed.
	 */
	public void connect() {
		loggedIn = false;
		if (!pcItem.isRelayServer) {
			connection = new SocketConnection(pcItem.ipAddress, pcItem.port);
		} else {
			connection = new RelaySocket(pcItem.ipAddress, pcItem.port);
		}
		connection.addListener(this);
		connection.startConnect();
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 9000 is the request code this class uses when it starts InputCodeActivity.
		if (requestCode == 9000) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				// The code typed by the user, read from the "number" extra and sent as "authcode".
				String code = data.getExtras().getString("number");
				Command cmd = new Command("auth", null);
				cmd.setParam("authcode", code);
				connection.sendRequest(cmd);
			} else {
				// A cancelled or empty code entry ends the attempt in the same way as cancel(),
				// but leaves the cancelled flag unset.
				RemoteSession.getInstance().disconnectQuietly();
				Toast.makeText(fragment.getContext(), R.string.alert_connect_cancelled, Toast.LENGTH_SHORT).show();
				fragment.dismissProgressDialog();
			}
		}
	}

	@Override
	public void onConnectFailed(Connection.ConnectError error) {
		gotResult = true;

		// After a cancel, the user gets no feedback, but the dialog is still dismissed and the
		// session reset below.
		if (!cancelled) {
			switch (error) {
				case SOCKET_FAILED:
					// A relay failure only shows a toast. A direct socket failure hands retrying
					// to the fragment and passes on whether this was a reconnect.
					if (pcItem.isRelayServer) {
						showToast(R.string.alert_connect_failed);
					} else {
						fragment.retryConnect(pcItem, false, reconnecting);
					}
					break;
				case SERVER_REJECTED:
					break;
				case ALREADY_CONNECTED:
					showToast(R.string.alert_connect_failed_already_connected);
					break;
				case FAILED:
				default:
					showToast(R.string.alert_connect_failed);
					break;
			}
		}

		fragment.dismissProgressDialog();
		RemoteSession.getInstance().reset();

		// The event label depends on the socket type chosen in connect().
		GRApplication.getInstance().getTracker().trackEvent("connection", "connect_failed", connection instanceof RelaySocket ? "relay" : "local");
	}

	@Override
	public void onResponse(CommandMessage message) {
		// Replies that arrive after the fragment is detached or after a successful login are
		// dropped.
		if (!fragment.isAdded() || loggedIn) {
			return;
		}

		String command = message.getCommand();
		if (StringUtils.isBlank(command)) return;
		if (command.equals("login")) {
			String resCode = message.getString("resultcode");
			if (StringUtils.isBlank(resCode)) {
				reportStatus(Connection.ConnectError.FAILED);
			} else if (resCode.equals("0")) {
				loggedIn = true;
				String deviceName = message.getString("name");
				if (!StringUtils.isBlank(deviceName)) {
					pcItem.name = deviceName;
				}
				pcItem.restoreCode = message.getString("restorecode");
				fragment.dismissProgressDialog();

				// the listener is removed later on the handler, outside this callback
				handler.sendEmptyMessage(0);

				String gomPlayerInstalled = message.getString("gomplayerinstalled");
				// Only the exact value "1" counts as installed; a missing or blank value gives
				// false.
				pcItem.isGomPlayerInstalled = !StringUtils.isBlank(gomPlayerInstalled) && gomPlayerInstalled.equals("1");

				String gomAudioInstalled = message.getString("gomaudioinstalled");
				pcItem.isGomAudioInstalled = !StringUtils.isBlank(gomAudioInstalled) && gomAudioInstalled.equals("1");

				MediaInfo gomPlayerVersionInfo = RemoteSession.getInstance().getAppInfo(GomApp.GOM_PLAYER);
				// The title and path fields of each app's MediaInfo are used here to hold the
				// required and the launched version strings.
				gomPlayerVersionInfo.title = message.getString("gomplayerrequiredver");
				gomPlayerVersionInfo.path = message.getString("gomplayerlaunchedver");
				MediaInfo gomAudioVersionInfo = RemoteSession.getInstance().getAppInfo(GomApp.GOM_AUDIO);
				gomAudioVersionInfo.title = message.getString("gomaudiorequiredver");
				gomAudioVersionInfo.path = message.getString("gomaudiolaunchedver");

				pcItem.protocolVersion = message.getString("protocolver");

				fragment.pcDiscovery.updatePc(pcItem);

				// A reconnect restores the saved app and screen. A fresh login opens the default
				// app at screen index 0.
				int restoreScreenIndex = 0;
				GomApp targetApp;
				if (reconnecting) {
					targetApp = AppPreferences.getInstance().getRestoreTargetApp();
					restoreScreenIndex = AppPreferences.getInstance().getRestoreScreenIndex();
				} else {
					targetApp = AppPreferences.getInstance().getDefaultApp();
				}
				Intent intent = null;
				switch (targetApp) {
					case GOM_PLAYER:
						// The control screen opens even when the app is missing; the toast only
						// warns the user.
						if (!pcItem.isGomPlayerInstalled) {
							showToast(R.string.alert_gomplayer_not_installed);
						}
						intent = GomPlayerControlActivity.createIntent(fragment.getContext(), restoreScreenIndex);
						fragment.startActivityForResult(intent, 9003);
						break;
					case GOM_AUDIO:
						if (!pcItem.isGomAudioInstalled) {
							showToast(R.string.alert_gomaudio_not_installed);
						}
						intent = GomAudioControlActivity.createIntent(fragment.getContext(), restoreScreenIndex);
						fragment.startActivityForResult(intent, 9003);
						break;
					// For any other target app, no screen is started.
					default:
						break;
				}

				boolean isRelay = RemoteSession.getInstance().isHttpConnection();
				GRApplication.getInstance().getTracker().trackEvent("connection", "connected", isRelay ? "relay" : "local");
			} else {
				// 2, 3 and 4 ask for an auth code; 4 means the last one was wrong
				if (resCode.equals("2") || resCode.equals("3") || resCode.equals("4")) {
					if (resCode.equals("4")) {
						Toast.makeText(fragment.getContext(), R.string.alert_invalid_auth_number, Toast.LENGTH_SHORT).show();
					}
					Intent intent = InputCodeActivity.createIntent(fragment.getContext(), pcItem, 1, forceAuth);
					fragment.startActivityForResult(intent, 9000);
				} else if (resCode.equals("5")) {
					reportStatus(Connection.ConnectError.ALREADY_CONNECTED);
				} else if (resCode.equals("6")) {
					reportStatus(Connection.ConnectError.FAILED);
				} else if (resCode.equals("7")) {
					reportStatus(Connection.ConnectError.SERVER_REJECTED);
				} else {
					reportStatus(Connection.ConnectError.FAILED);
				}
			}
		}
	}

	@Override
	public void onDisconnected(boolean normal) {
		if (fragment.isAdded()) {
			// Shows a toast only for an abnormal disconnect that onConnectFailed has not already
			// reported.
			if (!normal && !gotResult) {
				Toast.makeText(fragment.getContext(), R.string.alert_disconnected, Toast.LENGTH_SHORT).show();
			}
			fragment.dismissProgressDialog();
		}
	}

	@Override
	public void onConnected() {
		// A relay socket must first parse its commands for this PC's deviceId before the session
		// uses it.
		if (connection instanceof RelaySocket) {
			((RelaySocket)connection).parseCommand(pcItem.deviceId);
		}

		RemoteSession.getInstance().connect(pcItem, connection);

		String udid = AppPreferences.getInstance().getDeviceId(GRApplication.getInstance());

		Command command;
		// A reconnect uses "recon" only if an earlier successful login stored a restore code.
		// Otherwise it falls back to a full login that declares protocol version 1.1.
		if (reconnecting && !StringUtils.isBlank(pcItem.restoreCode)) {
			command = new Command("recon", null);
			command.setParam("restorecode", pcItem.restoreCode);
			command.setParam("udid", udid);
		} else {
			command = new Command("login", null);
			command.setParam("platform", "Android");
			command.setParam("os", android.os.Build.VERSION.RELEASE);
			command.setParam("udid", udid);
			command.setParam("name", android.os.Build.MODEL);
			command.setParam("protocolver", "1.1");
		}
		connection.sendRequest(command);
	}

	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}

	public void cancel() {
		// Has no effect once login has succeeded; disconnecting at that point is left to other
		// code.
		if (!loggedIn) {
			cancelled = true;
			RemoteSession.getInstance().disconnectQuietly();
			Toast.makeText(fragment.getContext(), R.string.alert_connect_cancelled, Toast.LENGTH_SHORT).show();
			fragment.dismissProgressDialog();
		}
	}

	public void setForceAuth(boolean forceAuth) {
		this.forceAuth = forceAuth;
	}
}
