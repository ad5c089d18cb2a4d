/*
 * Shows one adjustable subtitle value, either size or sync as chosen by the "type" argument, with
 * minus and plus controls on a SpeedAdjuster. Each press sends a "captionsize" or "captionsync"
 * step command, and the player's reply comes back through onResponse, which writes the shared
 * ListingState and moves the adjuster. The adjuster stays disabled until a matching reply, a
 * "captioninfo" reply or the "settinginfo" reply requested when the view is created arrives. The
 * negative button resets the value to the player's default.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.data.LanguageInfo;
import com.fenmevik.remote.data.ListingState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleValueDialogFragment extends BaseDialogFragment
		implements SpeedAdjuster.ValueActionListener,
		           AbstractConnection.ConnectionListener<RemoteResponse> {

	public static final int TYPE_SIZE = 1;
	public static final int TYPE_SYNC = 2;

	/**
	 * The type is kept in the arguments bundle so it survives recreation; onCreate reads it back.
	 */
	public static SubtitleValueDialogFragment create(int type) {

		SubtitleValueDialogFragment dlg = new SubtitleValueDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		dlg.setArguments(args);
		return dlg;
	}

	/**
	 * Stays TYPE_SIZE when the fragment has no arguments.
	 */
	private int type = TYPE_SIZE;

	/**
	 * Size kind last applied; it picks the title text and which action minus and plus send, and
	 * stays null until the first size update.
	 */
	private String subtitleSizeType;

	private TextView txtTitle;
	private SpeedAdjuster valueAdjuster;

	private void setWidgetEnabled(boolean enabled) {
		this.valueAdjuster.setEnabled(enabled);
	}

	private void updateSubtitleSize(RangeInfo si) {

		// A sync dialog ignores size updates, because shared replies can carry both values.
		if(this.type == TYPE_SYNC) {
			return;
		}

		if(this.subtitleSizeType == null || !this.subtitleSizeType.equals(si.type)) {
			// 문자수와 글자크기의 표시문자가 다르다.
			this.subtitleSizeType = si.type;
			if("char".equals(this.subtitleSizeType)) {
			  this.txtTitle.setText(R.string.dialog_subtitle_size_char);
			} else if("font".equals(this.subtitleSizeType)) {
			  this.txtTitle.setText(R.string.dialog_subtitle_size_font);
			}
		}

		// Range limits are applied before the value, so the new value is set against the new
		// bounds.
		this.valueAdjuster.setMax(si.max);
		this.valueAdjuster.setMin(si.min);
		this.valueAdjuster.setInterval(si.interval);
		this.valueAdjuster.setValue(si.current);
		// The label shows the value cut to an int, so 12.9 shows "12".
		this.valueAdjuster.setText(String.valueOf((int)si.current));
	}

	private void updateSubtitleSync(RangeInfo si) {

		if(this.type == TYPE_SIZE) {
			return;
		}

		// Only the interval and value are set here; min and max are left as the adjuster holds
		// them.
		this.valueAdjuster.setInterval(si.interval);
		this.valueAdjuster.setValue(si.current);
		this.valueAdjuster.setText(String.format(Locale.ENGLISH, "%.1f", si.current));
	}

	//-- lifecycle
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		if(args != null) {
			this.type = args.getInt("type");
		}

		ConnectionManager.getInstance().addListener(this);
	}

	@Override
	protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_subtitle_value, container, false);

		txtTitle = view.findViewById(R.id.txt_subtitle_value_title);
		View btnValue = view.findViewById(R.id.btn_subtitle_value_adjuster);
		this.valueAdjuster = new SpeedAdjuster(btnValue);
		// Auto repeat lets a held button keep calling the minus and plus handlers, and each call
		// sends one command.
		this.valueAdjuster.setAutoRepeat(true);
		this.valueAdjuster.setValueActionListener(this);

		// init
		setWidgetEnabled(false);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConnectionManager.getInstance().removeListener(this);
	}

	@Override
	public void onValueActionMinus(SpeedAdjuster adjuster) {
		if(this.type == TYPE_SIZE) {
			Command sc = new Command("captionsize", PlayerType.GOM_PLAYER);
			// For kind "char" minus sends "up" and for "font" it sends "down"; any other kind
			// sends the command with no action parameter.
			if("char".equals(this.subtitleSizeType)) {
				// char size up
				sc.putParam("action", "up");
			} else if("font".equals(this.subtitleSizeType)) {
				// font size down
				sc.putParam("action", "down");
			}
			ConnectionManager.getInstance().sendRequest(sc);
		} else if(this.type == TYPE_SYNC) {
			Command sc = new Command("captionsync", PlayerType.GOM_PLAYER);

			sc.putParam("action", "rew");
			ConnectionManager.getInstance().sendRequest(sc);
		}
	}

	@Override
	public void onValueActionPlus(SpeedAdjuster adjuster) {
		if(this.type == TYPE_SIZE) {
			Command sc = new Command("captionsize", PlayerType.GOM_PLAYER);
			// Mirrors the minus handler: "char" sends "down" and "font" sends "up".
			if("char".equals(this.subtitleSizeType)) {
				sc.putParam("action", "down");
			} else if("font".equals(this.subtitleSizeType)) {
				sc.putParam("action", "up");
			}
			ConnectionManager.getInstance().sendRequest(sc);
		} else if(this.type == TYPE_SYNC) {
			Command sc = new Command("captionsync", PlayerType.GOM_PLAYER);

			sc.putParam("action", "ff");
			ConnectionManager.getInstance().sendRequest(sc);
		}

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// current value
		ListingState state = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
		// The same fallback ranges as the options dialog are used when nothing is cached yet, and
		// they are not stored in the shared state.
		RangeInfo si = state.sizeRange;
		if(si == null) {
			si = new RangeInfo();
			si.max = 50;
			si.min = 5;
			si.interval = 1;
			si.defaultValue = 20;
			si.type = "char";
		}
		RangeInfo bri = state.captionSyncRange;
		if(bri == null) {
			bri = new RangeInfo();
			bri.interval = 1;
			bri.defaultValue = 0;
		}


		if(this.type == TYPE_SIZE) {
			// 글자 크기
			if("char".equals(si.type)) {
				setTitle(R.string.dialog_subtitle_size_char);
				txtTitle.setText(R.string.dialog_subtitle_size_char);
			} else if("font".equals(si.type)) {
				setTitle(R.string.dialog_subtitle_size_font);
				txtTitle.setText(R.string.dialog_subtitle_size_font);
			}
			// subtitleSizeType is still null at this point, so this call sets the title label
			// again from the range kind.
			updateSubtitleSize(si);
		} else if(this.type == TYPE_SYNC) {
			// 자막 싱크
			setTitle(R.string.dialog_subtitle_sync);
			txtTitle.setText(R.string.dialog_subtitle_sync);
			updateSubtitleSync(bri);
		}

		// The confirm button has no listener and only closes the dialog, since every step has
		// already been sent.
		setPositiveButton(R.string.dialog_confirm, null);

		setNegativeButton(R.string.dialog_reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Ignores a click that arrives after the fragment is detached.
				if(!isAdded()) {
					return;
				}

				// valueAdjuster is null if the view was never created, and then no reset is sent.
				if(valueAdjuster != null) {
					if(type == TYPE_SIZE) {
						Command sc = new Command("captionsize", PlayerType.GOM_PLAYER);
						sc.putParam("action", "default");
						ConnectionManager.getInstance().sendRequest(sc);
					} else if(type == TYPE_SYNC) {
						Command sc = new Command("captionsync", PlayerType.GOM_PLAYER);
						sc.putParam("action", "default");
						ConnectionManager.getInstance().sendRequest(sc);
					}
				}
			}
		});

		// Sent after the title and buttons are set up; its reply enables the adjuster and shows
		// the cached range values.
		ConnectionManager.getInstance().sendRequest(new Command("settinginfo", PlayerType.GOM_PLAYER));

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
		if(StringUtils.isEmpty(cmd)) {
			return;
		}

		ListingState mlState = (ListingState) ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);

		// A reply for the other type is ignored and leaves the widget disabled. The "size" and
		// "sync" values fall back to 0 when they do not parse. The "size" reply is dropped if no
		// size range has been cached yet.
		if(cmd.equals("captionsize") && this.type == TYPE_SIZE) {
			// A matching reply enables the adjuster even when it carries no "size" value.
			setWidgetEnabled(true);
			Object value;
			if((value = response.getArgument("size")) != null) {
				String type = (String) response.getArgument("type");

				if(mlState.sizeRange != null) {
					mlState.sizeRange.type = type;
					mlState.sizeRange.current = StringUtils.toFloat((String) value, 0);
					this.updateSubtitleSize(mlState.sizeRange);
				}
			}
		}
		else if(cmd.equals("captionsync") && this.type == TYPE_SYNC) {
			setWidgetEnabled(true);
			Object value;
			if((value = response.getArgument("sync")) != null) {
				float sync = StringUtils.toFloat((String) value, 0);
				if(mlState.captionSyncRange != null) {
					mlState.captionSyncRange.current = sync;
					this.updateSubtitleSync(mlState.captionSyncRange);
				}
			}
		}
		else if(cmd.equals("captioninfo")) {
			setWidgetEnabled(true);
			Object value;
			if((value = response.getArgument("caption")) != null) {
				mlState.isCaptionShown = "show".equals((String) value);
			}
			if((value = response.getArgument("captionsize")) != null) {
				if(value instanceof JSONObject) {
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
					mlState.entries = new ArrayList<LanguageInfo>();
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
		}
		else if(cmd.equals("settinginfo")) {
			setWidgetEnabled(true);

			// Both updates are called, but each returns at once for the other dialog type.
			if(mlState.sizeRange != null) {
				updateSubtitleSize(mlState.sizeRange);
			}

			if(mlState.captionSyncRange != null) {
				updateSubtitleSync(mlState.captionSyncRange);
			}
		}
	}
}
