/*
 * Drives the remote control screen for the audio player type: it builds the tab list, folds
 * settings and control replies into the shared ImageContentState held by ConnectionManager, and
 * handles audio-specific responses for equalizer presets and synced lyrics. Track changes are
 * found by comparing each player state's title with the last one seen, and that title survives
 * recreation through the saved instance state. When album art finishes downloading, an
 * AlbumArtLoader task decodes and compresses it off the main thread. The task then stores the
 * bitmap in the shared state and hands it to the lyrics tab if that tab is attached.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.AppSettingsListener;
import com.fenmevik.remote.common.util.ImageCompressor;
import com.fenmevik.remote.common.util.ImageDecoder;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.connection.socket.download.AlbumArtPayload;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.control.browse.BrowseFragment;
import com.fenmevik.remote.control.lyrics.LyricsFragment;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ContentType;
import com.fenmevik.remote.data.ImageContentState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayListParser;
import com.fenmevik.remote.data.PlayerState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GomAudioControlActivity extends ControlActivity {

	/**
	 * Holds the latest album-art task so that a running one can be cancelled when newer art
	 * arrives.
	 */
	private AlbumArtLoader bitmapLoader;
	/**
	 * Title last seen by isPlayItemChanged; it is null until the first state is compared or a
	 * saved value is restored.
	 */
	private String currentPlayFileName;

	/**
	 * The chosen tab index travels under the inherited EXTRA_TAB_INDEX key.
	 */
	public static Intent createIntent(Context context, int tabIndex) {
		Intent intent = new Intent(context, GomAudioControlActivity.class);
		intent.putExtra(EXTRA_TAB_INDEX, tabIndex);
		return intent;
	}

	/**
	 * Copies each setting present in the response onto the state and leaves absent ones unchanged.
	 * The casts assume ranges arrive as JSON objects and the other values as strings.
	 */
	@Override
	protected ContentState analyzeAppSettings(RemoteResponse data, ContentState contentState) {
        final ImageContentState state = (ImageContentState) contentState;
		Object object = data.getParam("playrate");
		if (object != null) {
			state.playRateRange = RangeInfo.parse((JSONObject) object);
		}

		object = data.getParam("volume");
		if (object != null) {
			state.volumeRange = RangeInfo.parse((JSONObject) object);
		}

		object = data.getParam("mute");
		if (object != null) {
			final String mute = (String) object;
			// Any value other than "on" or "off" keeps the previous isMuted.
			if (mute.equals("on")) {
				state.isMuted = true;
			} else if (mute.equals("off")) {
				state.isMuted = false;
			}
		}

		object = data.getParam("repeat");
		if (object != null) {
			state.repeatMode = (String) object; // repeat 반복
		}

		object = data.getParam("shuffle");
		if (object != null) {
			state.shuffleMode = (String) object; // shuffle 셔플
		}

		object = data.getParam("eq");
		if (object != null) {
			// Unlike analyzeRemoteControlInfo, any eq value other than "on" turns the equalizer
			// off here.
			state.isEqOn = object.equals("on");
		}

		object = data.getParam("seekvalue");
		if (object != null) {
			// 0 is given to StringUtils.parseInt as the default value.
			state.seekValue = StringUtils.parseInt((String) object, 0);
		}

		// The preset list is requested again on each settings update until an eqpresetlist
		// response fills eqPresets; onCreate also sends it once.
		if (state.eqPresets == null) {
			final Command command = new Command("eqpresetlist", PlayerType.GOM_AUDIO);
			ConnectionManager.getInstance().sendRequest(command);
		}

		return state;
	}

	/**
	 * Only mute and eq are read from control replies. Each flag changes only on an exact "on" or
	 * "off", so any other value leaves it as it was.
	 */
	@Override
	protected ContentState analyzeRemoteControlInfo(RemoteResponse data, ContentState contentState) {
        final ImageContentState state = (ImageContentState) contentState;
		Object object = data.getParam("mute");
		if (object != null) {
			String message = (String) object;
			if ("on".equals(message)) {
				state.isMuted = true;
			} else if ("off".equals(message)) {
				state.isMuted = false;
			}
		}

		object = data.getParam("eq");
		if (object != null) {
			String message = (String) object;
			if ("on".equals(message)) {
				state.isEqOn = true;
			} else if ("off".equals(message)) {
				state.isEqOn = false;
			}
		}
		return state;
	}

	/**
	 * List order fixes the tab indices: browse is 0, advanced 1, playlist 2 and lyrics 3. The
	 * string "LyricsFragment" given here is the same one the lookups below pass to
	 * findFragmentByTag.
	 */
	@Override ArrayList<ControlItem> createControlItems() {
		ArrayList<ControlItem> list = new ArrayList<>();
		list.add(new ControlItem(R.drawable.selector_button_browse, R.string.control_tab_browser, "BrowseFragment") {
			@Override public Fragment createFragment() {
				return BrowseFragment.create(PlayerType.GOM_AUDIO);
			}
		});
		list.add(new ControlItem(R.drawable.selector_button_gom_advanced, R.string.control_tab_advanced, "GomAudioAdvancedControlFragment") {
			@Override public Fragment createFragment() {
				return GomAudioAdvancedControlFragment.create();
			}
		});
		list.add(new ControlItem(R.drawable.selector_button_music_playlist, R.string.control_tab_playlist, "PlayListPagerFragment") {
			@Override public Fragment createFragment() {
				return PlayListPagerFragment.create(PlayerType.GOM_AUDIO);
			}
		});
		list.add(new ControlItem(R.drawable.selector_button_tab_lyrics, R.string.control_tab_lyrics, "LyricsFragment") {
			@Override public Fragment createFragment() {
				return LyricsFragment.newInstance();
			}
		});

		PCItem item = ConnectionManager.getInstance().getPcItem();
		// The mouse tab is added only when the connected PC reports protocol 1.6 or later.
		// mouseControlTabIndex then records its position, 4 after the four tabs above, and is not
		// touched otherwise.
		if (item != null && VersionUtils.isVersionAtLeast(item.protocolVersion, "1.6")) {
			mouseControlTabIndex = list.size();
			list.add(new ControlItem(R.drawable.selector_button_mouse_control_show, R.string.control_tab_mouse, "MouseControlFragment") {
				@Override public Fragment createFragment() {
					return MouseControlFragment.create();
				}
			});
		}
		return list;
	}

	@Override protected PlayerType getTargetApp() {
		return PlayerType.GOM_AUDIO;
	}

	/**
	 * Returns false only when the title equals the stored non-null one. Any other title, including
	 * null, is stored and reported as a change, so a null title counts as a change on every call.
	 */
	@Override boolean isPlayItemChanged(PlayerState state) {
		if (currentPlayFileName != null && currentPlayFileName.equals(state.title)) {
			return false;
		}
		currentPlayFileName = state.title;
		return true;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		// The title is restored before super.onCreate, so isPlayItemChanged compares against the
		// title from before recreation rather than null.
		if (savedInstanceState != null) {
			currentPlayFileName = savedInstanceState.getString("currentPlayFileName");
		}
		super.onCreate(savedInstanceState);
		// The preset list is requested on every creation, apart from the retry in
		// analyzeAppSettings.
		final Command command = new Command("eqpresetlist", PlayerType.GOM_AUDIO);
		ConnectionManager.getInstance().sendRequest(command);
	}

	@Override public void onDownloadStarted(final BinaryDownloader downloader) {
		super.onDownloadStarted(downloader);
	}

	@Override public void onDownloaded(final boolean success, final BinaryDownloader downloader) {
		super.onDownloaded(success, downloader);
		// Only successful album-art downloads get this extra handling; other content types get
		// only the base class handling above.
		if (success && downloader.getContentType() == ContentType.ALBUMNART) {
			final byte[] data = ((AlbumArtPayload) downloader.getPayload()).getBytes();
			Logger.log("ControlActivity", "albumart downloaded! : " + (data == null ? "null " : data.length));
			// Only a loader in the RUNNING state is cancelled. A cancelled AsyncTask skips
			// onPostExecute, so its older art cannot overwrite the new one.
			if (bitmapLoader != null && bitmapLoader.getStatus() == AsyncTask.Status.RUNNING) {
				bitmapLoader.cancel(true);
				bitmapLoader = null;
			}
			// The screen width in pixels bounds the decoded size; the AlbumArtLoader constructor
			// reduces it further.
			bitmapLoader = new AlbumArtLoader(data, getResources().getDisplayMetrics().widthPixels);
			bitmapLoader.execute();
		}
	}

	/**
	 * The previous track's thumbnail is cleared first. Then the lyrics tab, if it is attached,
	 * asks for new art.
	 */
	@Override void onPlayItemChanged() {
		Logger.log("ControlActivity", "song changed!! : " + currentPlayFileName);
		((ImageContentState) ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO)).thumbnail = null;
		LyricsFragment lyricsFragment = (LyricsFragment) getSupportFragmentManager().findFragmentByTag("LyricsFragment");
		if (lyricsFragment != null && lyricsFragment.isAdded()) {
			lyricsFragment.requestAlbumArt();
		}
	}

	@Override protected void onPlayerStateReceived(PlayerState state) {
        final ImageContentState contentState = (ImageContentState) ConnectionManager
                .getInstance().getData(PlayerType.GOM_AUDIO);
        // The playlist tab index is copied into the shared state before the base class handles the
        // rest of the state.
        contentState.tabIndex = state.tabIndex;
		super.onPlayerStateReceived(state);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key matches the one read back in onCreate.
		outState.putString("currentPlayFileName", currentPlayFileName);
	}

	/**
	 * The base class sees every response first. The code below runs only for a non-empty command
	 * addressed to the audio player.
	 */
	@Override public void onResponse(RemoteResponse response) {
		super.onResponse(response);
		final String action = response.getCommand();
		if (StringUtils.isEmpty(action) || response.getTargetApp() != PlayerType.GOM_AUDIO) {
			return;
		}

		if ("eqpresetlist".equals(action)) {
            final ImageContentState contentState = (ImageContentState) ConnectionManager.getInstance()
					.getData(PlayerType.GOM_AUDIO);

			Object object = response.getParam("presetlist");
			if (object != null) {
				JSONArray array = (JSONArray)object;
				// Each element is cast to String; an element whose read throws JSONException
				// leaves a null slot in the array.
				String[] strings = new String[array.length()];
				for (int i=0; i<array.length(); i++) {
					try {
						strings[i] = (String)array.get(i);
					} catch (JSONException e) {
						// no op
					}
				}
				// Storing a non-null array stops the repeated requests in analyzeAppSettings,
				// which fire only while eqPresets is null.
				contentState.eqPresets = strings;
			}

			object = response.getParam("name");
			if (object != null) {
				contentState.eqPreset = (String)object; // eq 프리셋명
			}

			object = response.getParam("eq");
			if (object != null) {
				contentState.isEqOn = "on".equals(object);
			}

			// Every attached fragment that implements AppSettingsListener receives the updated
			// state.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment.isAdded() && fragment instanceof AppSettingsListener) {
					((AppSettingsListener) fragment).onAppSettingsUpdated(contentState);
				}
			}
		} else if ("seteqpreset".equals(action)) {
            // Unlike eqpresetlist, this branch updates the state without notifying any listeners.
            final ImageContentState contentState = (ImageContentState) ConnectionManager.getInstance()
					.getData(PlayerType.GOM_AUDIO);
			Object object = response.getParam("name");
			if (object != null) {
				contentState.eqPreset = (String)object; // eq 프리셋명
			}

			object = response.getParam("eq");
			if (object != null) {
				contentState.isEqOn = object.equals("on");
			}
		} else if ("lyricsyncupdate".equals(action)) {
			// serverflag is stored as lyricsServerFlag and url as lyricsUrl, and both are passed to
			// showLyricsFor in that order.
			String serverFlag = (String) response.getParam("serverflag");
			String lyricsUrl = (String) response.getParam("url");

            final ImageContentState contentState = (ImageContentState) ConnectionManager.getInstance()
					.getData(PlayerType.GOM_AUDIO);

			contentState.lyricsUrl = lyricsUrl;
			contentState.lyricsServerFlag = serverFlag;

			LyricsFragment lyricsFragment = (LyricsFragment) getSupportFragmentManager().findFragmentByTag("LyricsFragment");
			if (lyricsFragment != null && lyricsFragment.isAdded()) {
				lyricsFragment.showLyricsFor(serverFlag, lyricsUrl);
			}
		}
	}

	/**
	 * Parsed playlists go to the listener registered on ConnectionManager, if any, after the base
	 * class handling.
	 */
	@Override public void onResponse(PlayListParser parser) {
		super.onResponse(parser);
		if (ConnectionManager.getInstance().playListListener != null) {
			ConnectionManager.getInstance().playListListener.onPlayListReceived(parser.playLists);
		}
	}

	/**
	 * Decodes album-art bytes on a background thread, then publishes the bitmap on the main
	 * thread.
	 */
	private class AlbumArtLoader extends AsyncTask<Void, Void, Bitmap> {
		private byte[] imageData;
		private int maxSize;
		AlbumArtLoader (final byte[] data, final int screenSize) {
			this.imageData = data;
			// The size is capped at 500 and halved when the screen width is the smaller value: a
			// width of 1080 gives 500, 480 gives 240, and exactly 500 gives 250.
			this.maxSize = Math.min(500, screenSize);
			if (this.maxSize == screenSize) {
				this.maxSize /= 2;
			}
		}

		@Override protected Bitmap doInBackground(Void... params) {
			// Null data yields a null bitmap, which onPostExecute stores, clearing any thumbnail.
			if (imageData == null) {
				return null;
			}
			Bitmap thumbNail = ImageDecoder.decode(imageData, maxSize, maxSize);
			// If compression throws, including an OutOfMemoryError, garbage collection is
			// requested and the uncompressed decoded bitmap is returned.
			try {
				thumbNail = ImageCompressor.compress(thumbNail, 90);
			} catch (Throwable e) {
				e.printStackTrace();
				System.gc();
			}
			return thumbNail;
		}

		/**
		 * Runs on the main thread, so the shared state and the lyrics view are updated there.
		 */
		@Override protected void onPostExecute(Bitmap bitmap) {
			((ImageContentState) ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO)).thumbnail = bitmap;
			LyricsFragment lyricsFragment = (LyricsFragment) getSupportFragmentManager().findFragmentByTag("LyricsFragment");
			if (lyricsFragment != null && lyricsFragment.isAdded()) {
				lyricsFragment.setAlbumArt(bitmap);
			}
		}
	}
}
