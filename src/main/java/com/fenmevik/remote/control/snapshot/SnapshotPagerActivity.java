/*
 * Hosts a single SnapshotPagerFragment that pages through snapshot images, and wires its
 * action-bar download and delete buttons to that fragment, which it finds by
 * SnapshotPagerFragment.TAG. The snapshot list and start index arrive as intent extras built by
 * createIntent and are handed to the fragment in onCreateContentView. Delete goes through a
 * confirm dialog whose listener is reattached after recreation, and download runs only once
 * PermissionChecker reports the storage permission. The activity listens to ConnectionManager from
 * onCreate to onDestroy and closes itself when the connection drops.
 */
package com.fenmevik.remote.control.snapshot;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenmevik.remote.BaseActivity;
import com.fenmevik.remote.R;
import com.fenmevik.remote.app.PermissionChecker;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.common.MessageDialogFragment;

import java.util.ArrayList;

public class SnapshotPagerActivity extends BaseActivity implements AbstractConnection.ConnectionListener<RemoteResponse> {
	/**
	 * Tag used both to show the confirm dialog and to find it again in onCreate after recreation.
	 */
	private static final String TAG_DIALOG_CONFIRM_DELETE = "SnapshotPagerActivity.ConfirmDeleteDialog";

	private PermissionChecker permissionChecker;

	/**
	 * Uses the fragment's own argument keys as extra names, so onCreateContentView can pass the
	 * extras straight to SnapshotPagerFragment.create; initIndex is the page shown first.
	 */
	public static Intent createIntent(Context context, ArrayList<Snapshot> items, int initIndex) {
		Intent intent = new Intent(context, SnapshotPagerActivity.class);
		intent.putExtra(SnapshotPagerFragment.ARG_ITEMS, items);
		intent.putExtra(SnapshotPagerFragment.ARG_INDEX, initIndex);
		return intent;
	}

	/**
	 * Held in a field so the same listener can be set on a new dialog and on one the fragment
	 * manager restores; any button dismisses, and only the positive one deletes.
	 */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				SnapshotPagerActivity.this.delete();
			}
		}
	};
	/**
	 * Deletes the snapshot on the current page through the pager fragment; does nothing if the
	 * fragment is not found.
	 */
	private void delete() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(SnapshotPagerFragment.TAG);
		if (f != null) {
			SnapshotPagerFragment fragment = (SnapshotPagerFragment) f;
			fragment.delete();
		}
	}

	/**
	 * Nothing is deleted here; deletion waits for the positive button in deleteListener.
	 */
	private void showDeleteConfirmDialog() {
		MessageDialogFragment fragment = MessageDialogFragment.create(
				R.string.dialog_title_info, R.string.snapshot_confirm_delete, R.string.dialog_button_delete, R.string.s_cancel);
		fragment.setOnClickListener(deleteListener);
		fragment.show(getSupportFragmentManager(), TAG_DIALOG_CONFIRM_DELETE);
	}

	/**
	 * Download is listed before delete; onActionMenuClicked matches the clicked view's id against
	 * these ids.
	 */
	@Override
	protected ArrayList<ActionMenu> getActionMenus() {
		ArrayList<ActionMenu> menus = new ArrayList<>();
		menus.add(new ActionMenu(R.id.ab_menu_download, R.drawable.selector_ab_menu_download));
		menus.add(new ActionMenu(R.id.ab_menu_delete, R.drawable.selector_ab_menu_delete));
		return menus;
	}

	@Override
	protected void onActionMenuClicked(View v) {
		super.onActionMenuClicked(v);
		int id = v.getId();
		if (id == R.id.ab_menu_delete) {
			// 삭제 메뉴
			showDeleteConfirmDialog();
		} else if (id == R.id.ab_menu_download) {
			// 다운로드 메뉴
			if(permissionChecker.checkPermission(R.string.permission_dialog_content, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				// Reached only when checkPermission returns true; if it returns false, no download
				// starts from this click.
				Fragment f = getSupportFragmentManager().findFragmentByTag(SnapshotPagerFragment.TAG);
				if (f != null) {
					SnapshotPagerFragment fragment = (SnapshotPagerFragment) f;
					fragment.download();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.snapshot_dialog_title);
		((ImageButton) backButton).setImageResource(R.drawable.selector_ab_back);
		// Paired with removeListener in onDestroy so the activity stops getting callbacks once
		// destroyed.
		ConnectionManager.getInstance().addListener(this);

		// A dialog restored by the fragment manager after recreation lacks the listener, which
		// lives only in this activity instance, so it is set again here.
		MessageDialogFragment dialog = (MessageDialogFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_DIALOG_CONFIRM_DELETE);
		if (dialog != null && dialog.isAdded()) {
			dialog.setOnClickListener(deleteListener);
		}

		permissionChecker=new PermissionChecker(this);
	}

	@Override
	protected void onCreateContentView(LayoutInflater inflater, ViewGroup container, int resId) {
		Bundle extras = getIntent().getExtras();
		// Without extras no fragment is added and the content area stays empty.
		if (extras == null) {
			return;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the pager fragment into
		// resId, so a new one is created only on first launch; creating it again would drop the
		// restored page index.
		Fragment fragment = fragmentManager.findFragmentById(resId);
		if (fragment == null) {
			fragment = SnapshotPagerFragment.create(
					extras.<Snapshot>getParcelableArrayList(SnapshotPagerFragment.ARG_ITEMS),
					extras.getInt(SnapshotPagerFragment.ARG_INDEX, 0));
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The tag is how delete and the download menu look the fragment up.
			transaction.replace(resId, fragment, SnapshotPagerFragment.TAG);
			transaction.commit();
		}
	}

	@Override
	protected boolean enableAdBanner() {
		return false;
	}

	@Override
	protected boolean isUseAutoRotation() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ConnectionManager.getInstance().removeListener(this);
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onConnectFailed(AbstractConnection.ConnectError error) {

	}

	@Override
	public void onDisconnected(boolean fromClient) {
		// Finishes on any disconnect, whether or not the client started it.
		finish();
	}

	@Override
	public void onResponse(RemoteResponse resp) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards every permission result to the checker created in onCreate.
		if(permissionChecker!=null){
			permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
