/*
 * Shows a remote player's subtitle options (visibility, size, sync, language, opening a subtitle
 * file) and keeps them in step with the player over the shared connection. Every handler reads and
 * writes the one ListingState held by ConnectionManager, so values cached here are also seen by
 * the value dialog. Creating the view binds the controls, shows cached or fallback values,
 * disables the controls and sends "settinginfo" and then "captioninfo". onResponse stores each
 * reply in the shared state, refreshes the labels and enables the controls again. The language and
 * open buttons are kept only when the connected PC reports protocol 1.6 or later.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.data.LanguageInfo;
import com.fenmevik.remote.data.ListingState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleOptionsDialogFragment extends BaseDialogFragment
		implements View.OnClickListener,
		           AbstractConnection.ConnectionListener<RemoteResponse> {

	/**
	 * Each tag is used both to show a child dialog and to find it again after this fragment is
	 * recreated.
	 */
	private static final String TAG_DIALOG_SUBTITLE_SIZE = "SubtitleOptionsDialogFragment.SubtitleSIze";
	private static final String TAG_DIALOG_SUBTITLE_SYNC = "SubtitleOptionsDialogFragment.SubtitleSync";
	private static final String TAG_DIALOG_SUBTITLE_LANG = "SubtitleOptionsDialogFragment.SubtitleLang";
	private static final String TAG_DIALOG_SUBTITLE_OPEN = "SubtitleOptionsDialogFragment.SubtitleOpen";

	public static SubtitleOptionsDialogFragment create() {
		return new SubtitleOptionsDialogFragment();
	}

	private CheckBox chkSubtitle;
	private View btnSubtitleSize;
	private TextView txtSubtitleSizeType;
	private TextView txtSubtitleSizeValue;
	private View btnSubtitleSync;
	private TextView txtSubtitleSyncValue;
	private View btnSubtitleLang;
	private TextView txtSubtitleLangValue;
	private View btnSubtitleOpen;

	/**
	 * Size label kind last shown ("char" or "font"); null until the first update, so the first
	 * call always sets the label.
	 */
	private String subtitleSizeType;

	/**
	 * The listeners are fields of this instance and are not saved with the child dialogs, so after
	 * recreation each child is found by its tag and given this instance's listener again.
	 */
	private void restoreDialogs() {
		FragmentManager fm = getFragmentManager();
		ListDialogFragment dlgLang = (ListDialogFragment) fm.findFragmentByTag(TAG_DIALOG_SUBTITLE_LANG);
		if(dlgLang != null && dlgLang.isAdded()) {
			dlgLang.setOnClickListener(this.subtitleLangSelectListener);
		}
		SubtitleOpenDialogFragment dlgOpen = (SubtitleOpenDialogFragment) fm.findFragmentByTag(TAG_DIALOG_SUBTITLE_OPEN);
		if(dlgOpen != null && dlgOpen.isAdded()) {
			dlgOpen.setOnDismissListener(this.subtitleOpenDismissListener);
		}
	}

	/**
	 * An lcid of 0 is shown as the localized "auto" text, and a null selection clears the label.
	 */
	private void updateSubtitleLang(LanguageInfo selected) {

		if(selected != null) {
			if(selected.lcid == 0) {
				txtSubtitleLangValue.setText(R.string.dialog_subtitle_auto);
			} else {
				txtSubtitleLangValue.setText(selected.name);
			}
		} else {
			txtSubtitleLangValue.setText("");
		}
	}

	private void updateSubtitleSize(RangeInfo si) {
		// The label changes only when the kind changes; a kind other than "char" or "font" is
		// still cached but leaves the old label text in place.
		if(this.subtitleSizeType == null || !this.subtitleSizeType.equals(si.type)) {
			// 문자수와 글자크기의 표시문자가 다르다.
			this.subtitleSizeType = si.type;
			if("char".equals(this.subtitleSizeType)) {
			  this.txtSubtitleSizeType.setText(R.string.dialog_subtitle_size_char);
			} else if("font".equals(this.subtitleSizeType)) {
			  this.txtSubtitleSizeType.setText(R.string.dialog_subtitle_size_font);
			}
		}
		// The value is cut to an int for display, so a current of 20.7 shows "20".
		this.txtSubtitleSizeValue.setText(String.valueOf((int)si.current));
	}

	private void updateSubtitleSync(RangeInfo si) {
		// Locale.ENGLISH keeps a dot as the decimal separator in every device locale, so 0.5 shows
		// "0.5" and not "0,5".
		this.txtSubtitleSyncValue.setText(String.format(Locale.ENGLISH, "%.1f", si.current));
	}

	private void updateSubtitleVisibility(boolean show) {
		this.chkSubtitle.setChecked(show);
	}

	/**
	 * Handles a pick in the language list: dismisses the list, ignores a click that arrives after
	 * this fragment is detached, and rejects an index outside the cached entries.
	 */
	private DialogInterface.OnClickListener subtitleLangSelectListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			if(!isAdded()) {
				return;
			}

			ListingState state = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
			List<LanguageInfo> entires = state.entries;
			if(entires != null && entires.size() > which) {
				LanguageInfo li = entires.get(which);
				// The shared selection is updated before the request goes out, so the label and a
				// reopened list show the pick before the player answers.
				state.selected = li;
				updateSubtitleLang(li);

				Command sc = new Command("setcaptionlang", PlayerType.GOM_PLAYER);
				sc.putParam("lcid", String.valueOf(li.lcid));
				ConnectionManager.getInstance().sendRequest(sc);
			}
		}
	};

	/**
	 * Once the open-file dialog closes, caption info is requested again so the language list and
	 * other values are refreshed through onResponse.
	 */
	private DialogInterface.OnDismissListener subtitleOpenDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// do update
			if(isAdded()) {
				ConnectionManager.getInstance().
						sendRequest(new Command("captioninfo", PlayerType.GOM_PLAYER));
			}
		}
	};

	//-- lifecycle

	@Override
	public void onClick(View v) {
		// The checkbox has already toggled by the time onClick runs. The command and the cached
		// isCaptionShown follow its new state.
		if(v == chkSubtitle) {

			// The checkbox branch writes isCaptionShown straight into the shared state.
			ListingState state = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);

			if(chkSubtitle.isChecked()) {
				// 모든 자막 표시
				Command sc = new Command("caption", PlayerType.GOM_PLAYER);
				sc.putParam("action", "show");
				ConnectionManager.getInstance().sendRequest(sc);

				state.isCaptionShown = true;

			} else {
				// 모든 자막 숨김
				Command sc = new Command("caption", PlayerType.GOM_PLAYER);
				sc.putParam("action", "hide");
				ConnectionManager.getInstance().sendRequest(sc);

				state.isCaptionShown = false;
			}
		} else if(v == btnSubtitleSize) {
			SubtitleValueDialogFragment.create(SubtitleValueDialogFragment.TYPE_SIZE)
			                           .show(getFragmentManager(), TAG_DIALOG_SUBTITLE_SIZE);

		} else if(v == btnSubtitleSync) {
			SubtitleValueDialogFragment.create(SubtitleValueDialogFragment.TYPE_SYNC)
			                           .show(getFragmentManager(), TAG_DIALOG_SUBTITLE_SYNC);

		} else if(v == btnSubtitleLang) {
			ListingState state = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
			// With no cached language list (null), the click does nothing.
			List<LanguageInfo> entries = state.entries;
			if(entries != null) {

				LanguageInfo selected = state.selected;

				String[] entryValues = new String[entries.size()];
				// currentSelect stays 0 when no entry matches; with entry lcids [0, 7] and a
				// selected lcid of 7, the labels are ["auto", name] and currentSelect is 1.
				int currentSelect = 0;
				for(int i = 0; i < entries.size(); ++i) {
					if(entries.get(i).lcid == 0) {
						entryValues[i] = getString(R.string.dialog_subtitle_auto);
					} else {
						entryValues[i] = entries.get(i).name;
					}
					if(selected != null && entries.get(i).lcid == selected.lcid) {
						currentSelect = i;
					}
				}

				ListDialogFragment dlg = ListDialogFragment
						                         .createSingleChoice(R.string.dialog_subtitle_language, entryValues,
						                                             currentSelect,
						                                             R.string.dialog_close);
				// The listener is set here for a fresh dialog; restoreDialogs sets it for one
				// rebuilt by the system.
				dlg.setOnClickListener(this.subtitleLangSelectListener);
				dlg.show(getFragmentManager(), TAG_DIALOG_SUBTITLE_LANG);
			}
		} else if(v == btnSubtitleOpen) {
			SubtitleOpenDialogFragment dlg = SubtitleOpenDialogFragment.create();
			dlg.setOnDismissListener(subtitleOpenDismissListener);
			dlg.show(getFragmentManager(), TAG_DIALOG_SUBTITLE_OPEN);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so replies reach this dialog for its whole
		// lifetime, including before its view exists.
		ConnectionManager.getInstance().addListener(this);
	}

	@Override
	protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_subtitle_options, container, false);

		chkSubtitle = view.findViewById(R.id.chk_subtitle_visibility);
		chkSubtitle.setOnClickListener(this);
		btnSubtitleSize = view.findViewById(R.id.btn_subtitle_size);
		btnSubtitleSize.setOnClickListener(this);
		txtSubtitleSizeType = view.findViewById(R.id.txt_subtitle_size_type);
		txtSubtitleSizeValue = view.findViewById(R.id.txt_subtitle_size_value);
		btnSubtitleSync = view.findViewById(R.id.btn_subtitle_sync);
		btnSubtitleSync.setOnClickListener(this);
		txtSubtitleSyncValue = view.findViewById(R.id.txt_subtitle_sync_value);
		btnSubtitleLang = view.findViewById(R.id.btn_subtitle_lang);
		txtSubtitleLangValue = view.findViewById(R.id.txt_subtitle_lang_value);
		btnSubtitleOpen = view.findViewById(R.id.btn_subtitle_open);

		PCItem pcItem = ConnectionManager.getInstance().getPcItem();
		// The version is compared as a string by VersionUtils; without a PC item both buttons are
		// hidden as well.
		if(pcItem != null && VersionUtils.isVersionAtLeast(pcItem.protocolVersion, "1.6")) {
			btnSubtitleLang.setOnClickListener(this);
			btnSubtitleOpen.setOnClickListener(this);
		} else {
			// 1.6 이전 미지원
			btnSubtitleLang.setVisibility(View.GONE);
			btnSubtitleOpen.setVisibility(View.GONE);
		}

		ListingState state = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
		// With no range cached yet, a fallback range of kind "char" is used only for display; it
		// is not stored in the shared state.
		RangeInfo rangeSize = state.sizeRange;
		if(rangeSize == null) {
			rangeSize = new RangeInfo();
			rangeSize.max = 50;
			rangeSize.min = 5;
			rangeSize.interval = 1;
			rangeSize.defaultValue = 20;
			rangeSize.type = "char";
		}
		RangeInfo rangeSync = state.captionSyncRange;
		if(rangeSync == null) {
			rangeSync = new RangeInfo();
			rangeSync.interval = 1;
			rangeSync.defaultValue = 0;
		}

		// init
		this.updateSubtitleSize(rangeSize);
		this.updateSubtitleSync(rangeSync);

		// Controls stay disabled until a reply arrives: the "settinginfo" reply enables the
		// checkbox, size, sync and open buttons, and the "captioninfo" reply sets the language
		// button from isLangChangeable.
		chkSubtitle.setEnabled(false);
		btnSubtitleSize.setEnabled(false);
		btnSubtitleSync.setEnabled(false);

		btnSubtitleLang.setEnabled(false);
		btnSubtitleOpen.setEnabled(false);

		ConnectionManager.getInstance().sendRequest(new Command("settinginfo", PlayerType.GOM_PLAYER));

		// The cached language flag and selection are cleared before "captioninfo" is sent, so old
		// values are not shown as current until the reply refills them.
		state.isLangChangeable = false;
		state.selected = null;

		ConnectionManager.getInstance().sendRequest(new Command("captioninfo", PlayerType.GOM_PLAYER));

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConnectionManager.getInstance().removeListener(this);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(R.string.dialog_player_subtitle);
		setNegativeButton(R.string.dialog_close, null);
		// Runs after the view exists, so reattached child dialogs can update views that are
		// already bound.
		restoreDialogs();
	}

	//-- ConnectionListener implements
	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected(boolean unregister) {

	}

	@Override
	public void onConnectFailed(AbstractConnection.ConnectError error) {

	}

	@Override
	public void onResponse(RemoteResponse response) {


		String cmd = response.getCommand();
		// Replies without a command name are ignored.
		if(StringUtils.isEmpty(cmd)) {
			return;
		}

		ListingState mlState = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);

		// The "size" and "sync" values fall back to 0 when they do not parse. The "size" reply is
		// dropped until "captioninfo" has cached a size range.
		if("captionsize".equals(cmd)) {
			Object value;
			if((value = response.getArgument("size")) != null) {
				// The kind may be missing from the reply and is then stored as null.
				String type = (String) response.getArgument("type");

				// The range object is updated in place, so the value dialog that reads the same
				// shared object sees the new kind and value.
				if(mlState.sizeRange != null) {
				  mlState.sizeRange.type = type;
				  mlState.sizeRange.current = StringUtils.toFloat((String) value, 0);
				  this.updateSubtitleSize(mlState.sizeRange);
				}
			}
		} else if("captionsync".equals(cmd)) {
			Object value;
			if((value = response.getArgument("sync")) != null) {
				float sync = StringUtils.toFloat((String) value, 0);
				if(mlState.captionSyncRange != null) {
					mlState.captionSyncRange.current = sync;
					this.updateSubtitleSync(mlState.captionSyncRange);
				}
			}
		} else if("settinginfo".equals(cmd)) {
			// UI
			chkSubtitle.setEnabled(true);

			btnSubtitleSize.setEnabled(true);
			btnSubtitleSync.setEnabled(true);
			btnSubtitleOpen.setEnabled(true);

			// This reply shows the cached visibility and ranges but leaves the language button as
			// it is.
			updateSubtitleVisibility(mlState.isCaptionShown);

			if(mlState.sizeRange != null) {
				updateSubtitleSize(mlState.sizeRange);
			}

			if(mlState.captionSyncRange != null) {
				updateSubtitleSync(mlState.captionSyncRange);
			}
		} else if("captioninfo".equals(cmd)) {
			Object value;
			if((value = response.getArgument("caption")) != null) {
				// Only "show" counts as shown; any other string hides.
				mlState.isCaptionShown = "show".equals((String) value);
			}

			if((value = response.getArgument("captionsize")) != null) {
				if(value instanceof JSONObject) {
					// Parsing replaces the whole cached range, not only its current value.
					mlState.sizeRange = RangeInfo.parse((JSONObject) value);
				}
			}

			if((value = response.getArgument("captionsync")) != null) {
				if(value instanceof JSONObject) {
					mlState.captionSyncRange = RangeInfo.parse((JSONObject) value);
				}
			}

			if((value = response.getArgument("changeablelang")) != null) {
				mlState.isLangChangeable = "y".equals((String) value);
			}

			if((value = response.getArgument("langlist")) != null) {
				if(value instanceof JSONArray) {
					// init entry
					mlState.entries = new ArrayList<>();
					JSONArray array = ((JSONArray) value);
					for(int i = 0; i < array.length(); ++i) {
						JSONObject o = array.optJSONObject(i);
						LanguageInfo li = LanguageInfo.fromJson(o);
						if(li != null) {
							mlState.entries.add(li);
						}
					}
				}
			}

			if((value = response.getArgument("selectedlang")) != null) {
				if(value instanceof JSONObject) {
					mlState.selected = LanguageInfo.fromJson((JSONObject) value);
				}
			}

			updateSubtitleVisibility(mlState.isCaptionShown);
			if(mlState.sizeRange != null) {
				updateSubtitleSize(mlState.sizeRange);
			}

			if(mlState.captionSyncRange != null) {
				updateSubtitleSync(mlState.captionSyncRange);
			}

			// The language button is enabled only when the player reports "y" for changeablelang.
			btnSubtitleLang.setEnabled(mlState.isLangChangeable);
			updateSubtitleLang(mlState.selected);

		}
	}
}
