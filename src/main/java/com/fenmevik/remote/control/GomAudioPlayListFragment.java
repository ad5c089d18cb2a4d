/*
 * Sends playlist edits for the audio player as remote commands. Delete, reorder and play each
 * address the entry by this fragment's tab index and the item's playIndex, both sent as strings.
 * Every action does nothing once the fragment is detached. Playing an item also tells a
 * GomAppInvokerDelegateFragment parent that a file was requested.
 */
package com.fenmevik.remote.control;

import androidx.fragment.app.Fragment;

import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.data.PlayListItem;

public class GomAudioPlayListFragment extends PlayListFragment {
	@Override protected void onItemDelete(PlayListItem item) {
		if (!isAdded()) {
			return;
		}
		final Command command = new Command("removeplayitem", targetApp);
		command.putParam("tabindex", String.valueOf(index));
		command.putParam("playindex", String.valueOf(item.playIndex));
		ConnectionManager.getInstance().sendRequest(command);
	}

	@Override protected void onItemMove(PlayListItem item, int to) {
		if (!isAdded()) {
			return;
		}
		// The destination position "to" is sent as the order parameter.
		final Command command = new Command("changeplayorder", adapter.targetApp);
		command.putParam("tabindex", String.valueOf(index));
		command.putParam("playindex", String.valueOf(item.playIndex));
		command.putParam("order", String.valueOf(to));
		ConnectionManager.getInstance().sendRequest(command);
	}

	@Override protected void onItemPlay(PlayListItem item) {
		if (!isAdded()) {
			return;
		}
		final Command command = new Command("playplayitem", targetApp);
		command.putParam("tabindex", String.valueOf(index));
		command.putParam("playindex", String.valueOf(item.playIndex));
		ConnectionManager.getInstance().sendRequest(command);

		Fragment f = getParentFragment();
		if (f != null && f instanceof GomAppInvokerDelegateFragment) {
			((GomAppInvokerDelegateFragment)f).setPlayFileRequested();
		}
	}
}
