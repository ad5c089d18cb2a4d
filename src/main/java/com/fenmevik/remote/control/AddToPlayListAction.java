/*
 * Runs the "add to playlist" flow for the player chosen at construction. When that player's data
 * is not loaded, a confirm dialog offers to start it. Accepting sends a "run" command and
 * registers this object as the playlist listener, and each playlist that then arrives re-enters
 * addToPlayList with the saved items. Once the player is loaded, the video player is sent the
 * items' parent paths directly, while the audio player gets a dialog for choosing a playlist. The
 * selection and the pending flag survive recreation through saveState and restoreState.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.MessageDialogFragment;
import com.fenmevik.remote.common.SelectPlayListDialogFragment;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.PlayListListener;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.data.PlayList;
import com.fenmevik.remote.data.PlayerType;

import java.util.ArrayList;

import org.json.JSONArray;

public class AddToPlayListAction implements PlayListListener {

	/**
	 * onCallbackReady fires after the run command is sent from the confirm dialog; onCallbackReset
	 * fires at most once per callback, because reset clears the field right after calling it.
	 */
	public interface ActionCallback {
		void onCallbackReady();
		void onCallbackReset();
	}

	private Context context;
	private FragmentManager fragmentManager;
	/**
	 * Set only when the user accepts the run prompt on a supported version, and cleared by reset;
	 * onPlayListReceived uses it to choose between retrying the add and resetting.
	 */
	private boolean continueAddToPlayList = false;
	private PlayerType targetApp;
	private ArrayList<FileItem> selectedItems;
	private ActionCallback callback;

	public AddToPlayListAction(Context context, FragmentManager fragmentManager, PlayerType targetApp) {
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.targetApp = targetApp;
	}

	/**
	 * Returns to idle: forgets the items and the callback, and detaches this object from
	 * ConnectionManager so later playlist updates are ignored.
	 */
	private void reset() {
		continueAddToPlayList = false;
		selectedItems = null;
		if (callback != null) {
			callback.onCallbackReset();
			callback = null;
		}
		ConnectionManager.getInstance().setPlayListListener(null);
	}

	class AlertClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				// On an unsupported version the dialog closes without setting the flag or the
				// listener, so the action stays idle.
				if (!VersionUtils.isSupported(targetApp)) {
					dialog.dismiss();
					return;
				}
				continueAddToPlayList = true;
				// The listener is registered before the run request goes out, so the playlist that
				// follows the player starting reaches onPlayListReceived.
				ConnectionManager.getInstance().setPlayListListener(AddToPlayListAction.this);
				ConnectionManager.getInstance().sendRequest(new Command("run", targetApp));
				dialog.dismiss();
				notifyCallbackReady();
			}
		}
	}

	private void showRunAlert() {
		// Looking the dialog up by tag keeps a repeated call, or one made after recreation, from
		// stacking a second alert.
		Fragment f = fragmentManager.findFragmentByTag(TAG_ALERT_RUN);
		MessageDialogFragment fragment = (MessageDialogFragment)f;
		if (f == null) {
			fragment = MessageDialogFragment.create(
				R.string.dialog_title_confirm,
				targetApp==PlayerType.GOM_AUDIO ? R.string.need_gomaudio_running_to_add_to_playlist : R.string.need_gomplayer_running_to_add_to_playlist,
				R.string.run_app,
				R.string.cancel
			);
			fragment.setOnClickListener(new AlertClickListener());
			fragment.show(fragmentManager, TAG_ALERT_RUN);
		}
	}

	private void notifyCallbackReady() {
		if (callback != null) {
			callback.onCallbackReady();
		}
	}

	private static final String TAG_ALERT_RUN = "AddToPlayListAction.AlertRun";
	private static final String TAG_PLAY_LIST_DIALOG = "AddToPlayListAction.PlayListDialog";
	private static final String ARG_ITEMS = "items";
	private static final String ARG_CONTINUE_ADD_TO_PLAY_LIST = "continueAddToPlayList";

	public void saveState(Bundle outState) {
		outState.putParcelableArrayList(ARG_ITEMS, selectedItems);
		outState.putBoolean(ARG_CONTINUE_ADD_TO_PLAY_LIST, continueAddToPlayList);
		// Listener registration is dropped here and restored in restoreState, so an instance being
		// torn down does not receive playlist callbacks.
		ConnectionManager.getInstance().setPlayListListener(null);
	}

	public void restoreState(Bundle savedInstanceState) {
		selectedItems = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
		continueAddToPlayList = savedInstanceState.getBoolean(ARG_CONTINUE_ADD_TO_PLAY_LIST);
		// A dialog brought back by the FragmentManager still holds the listener of the old
		// instance, so a new AlertClickListener bound to this object is attached.
		Fragment f = fragmentManager.findFragmentByTag(TAG_ALERT_RUN);
		if (f != null) {
			((MessageDialogFragment)f).setOnClickListener(new AlertClickListener());
		}
		ConnectionManager.getInstance().setPlayListListener(this);
	}

	public void addToPlayList(ArrayList<FileItem> items) {
		selectedItems = items;

		// Both player types go through the run prompt first; the type-specific branches below
		// apply only once the data is loaded.
		if (!ConnectionManager.getInstance().getData(targetApp).getLoaded()) {
			// run alert show
			showRunAlert();
		} else if (targetApp == PlayerType.GOM_PLAYER) {
			continueAddToPlayList = false;
			// Only each item's parentPath is sent, one entry per item in the same order as the
			// list.
			JSONArray array = new JSONArray();
			for (FileItem item : items) {
				array.put(item.parentPath);
			}
			Command cmd = new Command("addtoplaylist", targetApp);
			cmd.putParam("ppathlist", array);
			ConnectionManager.getInstance().sendRequest(cmd);
			Toast.makeText(context, R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
			reset();
		} else if (targetApp == PlayerType.GOM_AUDIO) {
			ArrayList<PlayList> playLists = ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO).playLists;
			// On the retry path with no playlists yet, nothing happens and the flag stays set, so
			// the next onPlayListReceived comes back here; once playlists exist, the dialog is
			// shown and the action resets.
			if (continueAddToPlayList) {
				if (playLists != null) {
					showPlayListDialog();
					reset();
				}
			} else {
				// A direct call shows the dialog without resetting; showPlayListDialog itself
				// returns quietly when playlists are null.
				showPlayListDialog();
			}
		}
	}

	public void setCallback(ActionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onPlayListReceived(ArrayList<PlayList> playList) {
		// With a pending add and saved items, the add is retried; any other playlist arrival ends
		// the action.
		if (continueAddToPlayList && selectedItems != null) {
			addToPlayList(selectedItems);
		} else {
			reset();
		}
	}

	public boolean isIdle() {
		return !continueAddToPlayList;
	}

	public void showPlayListDialog() {
		ArrayList<PlayList> playLists = ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO).playLists;
		if (playLists == null) {
			return;
		}

		// An existing dialog is reused, so its creation arguments stay as they were when it was
		// first shown.
		Fragment f = fragmentManager.findFragmentByTag(TAG_PLAY_LIST_DIALOG);
		SelectPlayListDialogFragment playListDialogFragment = (SelectPlayListDialogFragment)f;
		if (f == null) {
			playListDialogFragment = SelectPlayListDialogFragment.create(playLists, selectedItems);
			playListDialogFragment.show(fragmentManager, TAG_PLAY_LIST_DIALOG);
		}
	}

}
