/*
 * Builds the video player's advanced control panel, whose buttons each send one command through
 * ConnectionManager or open the subtitle or speed dialog. Button selection mirrors the shared
 * ContentState and changes only in onAppSettingsUpdated, never on click. The speed range comes
 * from the server's playRateRange when it is present, read in onCreate and again in onCreateView.
 * The fragment is registered as a download listener only while its view exists.
 */
package com.fenmevik.remote.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.AppConstants;
import com.fenmevik.remote.common.SubtitleOptionsDialogFragment;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ContentType;
import com.fenmevik.remote.data.ListingState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

/**
 * Advanced video player controls. It listens for downloads so it can flash the screen when a
 * snapshot arrives.
 */
public class GomPlayerAdvancedControlFragment extends AdvancedControlFragment
		implements View.OnClickListener, SocketConnection.DownloadListener {

	public static final String TAG = "GomPlayerAdvancedControlFragment";
	/**
	 * Tag for the subtitle dialog, so an existing one can be found before another is opened.
	 */
	private static final String TAG_DIALOG_SUBTITLE = TAG + ".SubTitleOptionsDialog";
	private View btnMute;
	private View btnFullScreen;
	private View btnMinimized;

	public static GomPlayerAdvancedControlFragment create() {
		return new GomPlayerAdvancedControlFragment();
	}

	/**
	 * Adds a plain view to the activity's group_root and fades it from opaque to transparent over
	 * 100 ms; SnapshotFlashListener removes it afterwards. Nothing happens if the root view is not
	 * found.
	 */
	private void showSnapshotEffect() {
		final ViewGroup decorView = getActivity().findViewById(R.id.group_root);
		if (decorView == null) {
			return;
		}
		final View flashView = new View(getContext());
		flashView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gr_f2f2f2, getContext().getTheme()));
		decorView.addView(flashView);

		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(100);
		animation.setAnimationListener(new SnapshotFlashListener(decorView, flashView));
		flashView.startAnimation(animation);
	}
	/**
	 * A capture is requested only once the player state has loaded. The current time in
	 * milliseconds, as a string, is sent as the capture's fileuid.
	 */
	private void snapshot() {
		final ContentState data = ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
		if (!data.getLoaded()) {
			return;
		}

		final String time = String.valueOf(System.currentTimeMillis());
		Command command = new Command("capture", PlayerType.GOM_PLAYER);
		command.putParam("fileuid", time);
		ConnectionManager.getInstance().sendRequest(command);
	}

	@Override protected PlayerType getTargetApp() {
		return PlayerType.GOM_PLAYER;
	}

	/**
	 * Maps the shared flags to button states: isMuted→mute, isFullScreen→fullscreen,
	 * isMinimized→minimized. The null checks cover calls made before onCreateView.
	 */
	@Override public void onAppSettingsUpdated(final ContentState data) {
		if (!isAdded()) {
			return;
		}
		if (btnMute != null) {
			btnMute.setSelected(data.isMuted);
		}
		if (btnFullScreen != null) {
			btnFullScreen.setSelected(data.isFullScreen);
		}
		if (btnMinimized != null) {
			btnMinimized.setSelected(data.isMinimized);
		}
	}

	/**
	 * Mute, fullscreen and minimize only send commands here; the buttons' selected state changes
	 * only in onAppSettingsUpdated.
	 */
	@Override public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.capture:
				snapshot();
				break;
			case R.id.select_screen:
				ConnectionManager.getInstance().sendRequest(new Command("changemonitor", this.getTargetApp()));
				break;
			case R.id.aspect_ratio:
				ConnectionManager.getInstance().sendRequest(new Command("aspectratio", this.getTargetApp()));
				break;
			case R.id.select_subtitle:
				showSubtitleOptionDialog();
				break;
			case R.id.rate:
				showSpeedOptionsDialog();
				break;
			case R.id.mute:
				ConnectionManager.getInstance().sendRequest(new Command("mute", this.getTargetApp()));
				break;
			case R.id.fullscreen: // 앱을 최대화
				ConnectionManager.getInstance().sendRequest(new Command("fullscreen", this.getTargetApp()));
				break;
			case R.id.minimized: // 앱을 최소화
				ConnectionManager.getInstance().sendRequest(new Command("hide", this.getTargetApp()));
				break;
		}
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The server's range, carried in playRateRange, becomes the speed range; otherwise the
		// fallback is 0.2–16 in steps of 0.1, starting at 1.0.
		final RangeInfo range = ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER).playRateRange;
		if (range != null) {
			speedRange = range;
		} else {
			speedRange = new RangeInfo();
			speedRange.max = 16;
			speedRange.min = 0.2f;
			speedRange.interval = 0.1f;
			speedRange.defaultValue = 1.0f;
			speedRange.current = 1.0f;
		}
		speedUnitSet = AppConstants.SPEED_UNIT_SET;
	}

	@Nullable @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.gom_player_advanced_control_fragment, container, false);
		root.findViewById(R.id.capture).setOnClickListener(this);
		root.findViewById(R.id.select_screen).setOnClickListener(this);
		root.findViewById(R.id.aspect_ratio).setOnClickListener(this);
		root.findViewById(R.id.select_subtitle).setOnClickListener(this);
		root.findViewById(R.id.rate).setOnClickListener(this);
		btnMute = root.findViewById(R.id.mute);
		btnMute.setOnClickListener(this);
		btnFullScreen = root.findViewById(R.id.fullscreen);
		btnFullScreen.setOnClickListener(this);
		btnMinimized = root.findViewById(R.id.minimized);
		btnMinimized.setOnClickListener(this);

		// Throws ClassCastException if the stored video player state is not a ListingState. Buttons
		// are synced right after their views exist, and the range is re-read in case it arrived
		// after onCreate.
		ContentState data = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
		onAppSettingsUpdated(data);
		RangeInfo range = data.playRateRange;
		if (range != null) {
			speedRange = range;
		}

		// Paired with removeDownloadListener in onDestroyView, so the listener is registered only
		// while the view exists.
		ConnectionManager.getInstance().addDownloadListener(this);
		return root;
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		ConnectionManager.getInstance().removeDownloadListener(this);
	}

	/**
	 * Completion needs no action here, because the flash starts earlier in onDownloadPrepared.
	 */
	@Override public void onDownloaded(final boolean success, final BinaryDownloader downloader) {
	}

	/**
	 * Flashes as soon as a snapshot download is prepared, before its data arrives; other content
	 * types are ignored.
	 */
	@Override public void onDownloadPrepared(final BinaryDownloader downloader) {
		if (downloader.getContentType() == ContentType.SNAPSHOT) {
			Logger.log(TAG, "snapshot!");
			showSnapshotEffect();
		}
	}

	@Override public void onDownloadStarted(BinaryDownloader downloader) {
	}

	/**
	 * Opens the subtitle dialog only when no fragment is found under TAG_DIALOG_SUBTITLE, so
	 * repeated taps do not stack dialogs.
	 */
	public void showSubtitleOptionDialog() {
		SubtitleOptionsDialogFragment dialog = (SubtitleOptionsDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_SUBTITLE);
		if (dialog == null) {
			SubtitleOptionsDialogFragment.create().show(getFragmentManager(), TAG_DIALOG_SUBTITLE);
		}
	}

	/**
	 * Keeps the container and overlay so that the overlay can be removed once the fade ends.
	 */
	private class SnapshotFlashListener implements Animation.AnimationListener {
		ViewGroup container;
		View flashView;

		SnapshotFlashListener(final ViewGroup container, final View flashView) {
			this.container = container;
			this.flashView = flashView;
		}

		@Override public void onAnimationEnd(final Animation animation) {
			// The flash view lies on the activity's root, so it is removed even when the fragment
			// was removed meanwhile.
			container.removeView(flashView);
		}

		@Override public void onAnimationRepeat(final Animation animation) {
		}

		@Override public void onAnimationStart(final Animation animation) {
		}
	}
}
