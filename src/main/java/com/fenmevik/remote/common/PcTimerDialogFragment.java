/*
 * Lets the user pick a power action and a delay for a PC timer, then reports both through
 * OnTimerSetListener when OK is pressed. Two panels in the layout open single-choice
 * ListDialogFragment pickers under fixed tags. The pickers' listeners update pcControlType and
 * pcTimerTime and refresh the labels through updateInfo. State comes from saved instance state if
 * present, otherwise from the arguments, and onSaveInstanceState writes it back. After recreation,
 * restoreDialogs finds the pickers by tag and re-attaches their listeners, because listeners are
 * not saved.
 */
package com.fenmevik.remote.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.PowerAction;

public class PcTimerDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {
	/**
	 * The time panel is hidden while no action is chosen.
	 */
	private View pnlPcTimerTime;
	public interface OnTimerSetListener {
		void onTimerSet(PowerAction controlItem, int seconds);
	}

	/**
	 * A null controlType leaves its key out, which means no action. A pcTimerTime of 0 or less
	 * makes onCreate keep the first entry of the seconds array.
	 */
	public static PcTimerDialogFragment create(PowerAction controlType, int pcTimerTime) {
		PcTimerDialogFragment dialog = new PcTimerDialogFragment();
		Bundle args = new Bundle();
		if(controlType != null){
			args.putString("pcControlType", controlType.name());
		}
		args.putInt("pcTimerTime", pcTimerTime);
		dialog.setArguments(args);
		return dialog;
	}
	
	private static final String TAG_DIALOG_ACTION = "PcTimerDialogFragment.PcTimerActionSelectionDialog";
	private static final String TAG_DIALOG_TIME = "PcTimerDialogFragment.PcTimerTimeSelectionDialog";
	private TextView txtPcTimerAction;
	private TextView txtPcTimerTime;
	private PowerAction pcControlType;
	private int[] pcTimerTimeArray;
	/**
	 * The position of the current action in the pc_timer_actions list: 0 none, 1 power off, 2
	 * sleep, 3 reboot. updateInfo keeps it in sync, and it preselects the action picker.
	 */
	private int pcTimerActionIndex = 0;
	private OnTimerSetListener listener;
	private int pcTimerTime;
	
	// Formats a duration in seconds as whole hours when at least one hour, otherwise as minutes
	public static String getTimeText(Context context, int seconds) {
		// Integer division truncates. 5400 s gives 90 min and 1 hour, so hours_fmt gets 1; 7199 s
		// also shows 1 hour. 1800 s gives 30 min for minutes_fmt, and 59 s shows 0 minutes.
		int min = seconds / 60;
		int hour = min / 60;
		
		if (hour >= 1) {
			return context.getString(R.string.hours_fmt, hour);
		} else {
			return context.getString(R.string.minutes_fmt, min);
		}
	}
	
	private void restoreDialogs() {
		// Child dialogs come back through the fragment manager after recreation, but their
		// listener fields do not. Without this, a pick after a rotation would only dismiss the
		// picker.
		ListDialogFragment actionDialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_ACTION);
		if (actionDialog != null) {
			actionDialog.setOnClickListener(new ActionSelectionListener());
		}
		
		ListDialogFragment timeDialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_TIME);
		if (timeDialog != null) {
			timeDialog.setOnClickListener(new TimeSelectionListener());
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog);
		pcTimerTimeArray = getResources().getIntArray(R.array.pc_timer_seconds);
		// Default delay, used unless saved state or a positive argument replaces it.
		pcTimerTime = pcTimerTimeArray[0];

		if (savedInstanceState != null) {
			// Saved state takes priority over the arguments because it holds picks the user made
			// after creation.
			pcTimerTime = savedInstanceState.getInt("pcTimerTime");
			String actionName = savedInstanceState.getString("pcControlType");
			if (!StringUtils.isEmpty(actionName)) {
				pcControlType = PowerAction.valueOf(actionName);
			}
			restoreDialogs();

		} else {
			Bundle args = getArguments();
			if (args != null) {
				int time = args.getInt("pcTimerTime");
				if (time > 0) {
					pcTimerTime = time;
				}

				String actionName = args.getString("pcControlType");
				if (!StringUtils.isEmpty(actionName)) {
					pcControlType = PowerAction.valueOf(actionName);
				}
			}
		}
	}
	
	@Override
	protected View onCreateCustomView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pnl_pc_timer, container, false);
		View pnlPcTimerActionView = root.findViewById(R.id.pnl_pc_timer_action);
		pnlPcTimerActionView.setOnClickListener(this);
		pnlPcTimerTime = root.findViewById(R.id.pnl_pc_timer_time);
		pnlPcTimerTime.setOnClickListener(this);

		txtPcTimerAction = root.findViewById(R.id.txt_pc_timer_action);
		txtPcTimerTime = root.findViewById(R.id.txt_pc_timer_time);

		// Called here because updateInfo writes to the views just looked up; any earlier call
		// would find those fields still null.
		updateInfo();
		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitle(R.string.pc_timer);
		// OK routes to this class's onClick(DialogInterface, int); Cancel has a null listener, so
		// nothing is reported for it.
		setPositiveButton(R.string.ok, this);
		setNegativeButton(R.string.cancel, null);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pcControlType != null) {
            outState.putString("pcControlType", pcControlType.name());
        }
        outState.putInt("pcTimerTime", pcTimerTime);
    }

	
	public void setListener(OnTimerSetListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.pnl_pc_timer_action) {
			showPcTimerActionDialog();
		} else if (id == R.id.pnl_pc_timer_time) {
			showPcTimerTimeDialog();
		}
	}
	
	private void showPcTimerActionDialog() {
		// The tag lookup prevents a second action picker while one is already attached.
		ListDialogFragment listDialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_ACTION);
		if (listDialog == null) {
            listDialog = ListDialogFragment.createSingleChoice(R.string.pc_timer_action, getResources().getStringArray(R.array.pc_timer_actions), pcTimerActionIndex, 0);
            listDialog.setOnClickListener(new ActionSelectionListener());
            listDialog.show(getFragmentManager(), TAG_DIALOG_ACTION);
        }
	}

	private class ActionSelectionListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Dismisses first so the picker closes even when this fragment is no longer added.
			if(!isAdded()) return;

			// which is the position in pc_timer_actions. Choosing 0 clears the action and resets
			// the delay to the first entry, and updateInfo then hides the time panel.
			if (which == 0) {
				// 예약 안함
				pcControlType = null;
				if (pcTimerTimeArray != null && pcTimerTimeArray.length > 0) {
					pcTimerTime = pcTimerTimeArray[0];
				}
			} else if (which == 1) {
				// 전원 끄기
				pcControlType = PowerAction.POWER_OFF;
			} else if (which == 2) {
				// 절전
				pcControlType = PowerAction.SLEEP;
			} else if (which == 3) {
				// 다시 시작
				pcControlType = PowerAction.REBOOT;
			}
			updateInfo();
		}
	}
	
	private void showPcTimerTimeDialog() {
		ListDialogFragment timeDialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_TIME);
		if (timeDialog == null) {
            int index = 0;
            String[] timeInfoArray = new String[pcTimerTimeArray.length];
            
            for (int i = 0; i < pcTimerTimeArray.length; i++) {
                timeInfoArray[i] = getTimeText(getContext(), pcTimerTimeArray[i]);
                // Preselects the entry equal to the current delay. If none matches, index stays 0,
                // and if values repeat, the last match wins.
                if (pcTimerTimeArray[i] == pcTimerTime) {
                    index = i;
                }
            }
            timeDialog = ListDialogFragment.createSingleChoice(R.string.pc_timer_time, timeInfoArray, index, 0);
            timeDialog.setOnClickListener(new TimeSelectionListener());
            timeDialog.show(getFragmentManager(), TAG_DIALOG_TIME);
        }
	}
	
	private class TimeSelectionListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// timeInfoArray was built one-to-one from pcTimerTimeArray, so the tapped position
			// indexes the seconds value directly.
			pcTimerTime = pcTimerTimeArray[which];
			updateInfo();
		}
	}

	private void updateInfo() {
		if (pcControlType == null) {
            txtPcTimerAction.setText(R.string.not_set);
			pcTimerActionIndex = 0;
			pnlPcTimerTime.setVisibility(View.GONE);
        } else {
			pnlPcTimerTime.setVisibility(View.VISIBLE);
            // The default branch covers any other PowerAction constant and leaves both the label
            // and pcTimerActionIndex unchanged.
            switch (pcControlType) {
                case POWER_OFF:
                    txtPcTimerAction.setText(R.string.pc_action_poweroff);
					pcTimerActionIndex = 1;
                    break;
                case SLEEP:
                    txtPcTimerAction.setText(R.string.pc_action_sleep);
					pcTimerActionIndex = 2;
                    break;
                case REBOOT:
                    txtPcTimerAction.setText(R.string.pc_action_reboot);
					pcTimerActionIndex = 3;
                    break;
				default:
					break;
            }
        }
        // The time label is refreshed even while its panel is hidden, so it is current when an
        // action is chosen.
        txtPcTimerTime.setText(getTimeText(getContext(), pcTimerTime));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Only the positive button reports. pcControlType may be null here, which tells the
		// listener that no action was chosen.
		if (listener != null && which == DialogInterface.BUTTON_POSITIVE) {
			listener.onTimerSet(pcControlType, pcTimerTime);
		}
	}
}
