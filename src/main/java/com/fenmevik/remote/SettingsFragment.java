/*
 * Runs the settings screen: local preferences (default app, port, a checkbox flag) plus power
 * actions and a scheduled timer on the connected PC. Clicks open dialog fragments found again by
 * tag, and their listener classes send Command objects through ConnectionManager. Replies come
 * back through onResponse, since the fragment registers as a connection listener in onCreateView
 * and unregisters in onDestroyView. For the PC timer, a heartbeat Timer asks the PC for the timer
 * state every two minutes, and each reply resets the remaining seconds. Between replies a second
 * Timer counts down locally and posts label updates to the handler.
 */
package com.fenmevik.remote;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.InputDialogFragment;
import com.fenmevik.remote.common.ListDialogFragment;
import com.fenmevik.remote.common.MessageDialogFragment;
import com.fenmevik.remote.common.PcTimerDialogFragment;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.MarketUtils;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.PowerAction;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click, checkbox and connection listener, so the addListener call in
 * onCreateView must stay paired with the removeListener call in onDestroyView.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        AbstractConnection.ConnectionListener<RemoteResponse> {
    public static final String TAG = "SettingsFragment";
    /**
     * Each dialog has its own tag so that show methods can skip creating a second copy and
     * restoreDialogs can find the copy the FragmentManager recreated.
     */
    private static final String TAG_DIALOG_SELECT_APP = "SettingsFragment.SelectAppDialog";
    private static final String TAG_DIALOG_PC_CONTROL = "SettingsFragment.PcControlDialog";
    private static final String TAG_DIALOG_PC_CONTROL_CONFIRM = "SettingsFragment.PcControlConfirmDialog";
    private static final String TAG_DIALOG_PC_CONTROL_CONFIRM_TIMER = "SettingsFragment.PcControlConfirmTimerDialog";
    private static final String TAG_DIALOG_INPUT_PORT = "SettingsFragment.InputPortDialog";
    private static final String TAG_DIALOG_PC_TIMER = "SettingsFragment.PcTimerDialog";

    private TextView txtTargetApp;
    private TextView txtPort;
    private TextView txtPcTimerInfo;
    private View pcTimerProgress;

    /**
     * The action the confirm dialogs refer to. It is saved in onSaveInstanceState and read back in
     * onCreate so that restoreDialogs can rebuild the confirm listeners after recreation.
     */
    private PowerAction pcControlType;
    /**
     * The last timer action, either reported by the PC or chosen by the user. Null means no timer
     * is set, and the countdown task stops itself when it sees null.
     */
    private PowerAction pcTimerControlType;
    /**
     * The total seconds of the current timer, used to pre-fill the timer dialog.
     */
    private int pcTimerTime;
    /**
     * Set in onCreateView only when connected to a PC whose protocol version is at least 1.3.
     * onViewCreated reads it to decide whether to start the heartbeat.
     */
    private boolean isEnabledPcTimer = false;
    /**
     * Bound to the thread that constructs the fragment. The Timer threads post view updates and
     * timer restarts through it.
     */
    private Handler handler = new Handler();
    /**
     * Seconds left on the PC timer. Both the UI thread and the countdown Timer thread write it
     * under this fragment's monitor.
     */
    private int pcTimerRemain;
    /**
     * The local countdown timer, rebuilt each time its tick period changes.
     */
    private Timer pcTimerTimeUpdater;
    /**
     * The heartbeat timer that polls the PC for the timer state.
     */
    private Timer pcTimerStateUpdater;

    /**
     * Uses dismissAllowingStateLoss so that a cancel or execute reply arriving after the state has
     * been saved does not fail on the dismissal.
     */
    private void closePcControlConfirmTimerDialog() {
        FragmentManager fm = getFragmentManager();
        MessageDialogFragment dialog = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL_CONFIRM_TIMER);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static SettingsFragment create() {
        return new SettingsFragment();
    }

    /**
     * Ticks less often while much time remains. For example, 300 s left gives 60 s ticks, exactly
     * 120 s or 90 s gives 10 s ticks, and 45 s, zero or a negative value gives 1 s ticks.
     */
    private long getPeriod() {
        int remain = pcTimerRemain;
        long period;
        if (remain > 60 * 2) {
            period = 60 * 1000L;
        } else if (remain > 60 && remain <= 60 * 2) {
            period = 10 * 1000L;
        } else {
            period = 1 * 1000L;
        }

        return period;
    }

    /**
     * Dialog fragments survive recreation, but their listeners do not, so each one found by tag
     * gets a fresh listener. Called from onViewCreated. The two confirm dialogs are rewired only
     * when onCreate restored pcControlType.
     */
    private void restoreDialogs() {
        FragmentManager fm = getFragmentManager();

        ListDialogFragment selectAppDialog = (ListDialogFragment) fm.findFragmentByTag(TAG_DIALOG_SELECT_APP);
        if (selectAppDialog != null) {
            selectAppDialog.setOnClickListener(new AppChoiceListener(this));
        }

        ListDialogFragment pcControlDialog = (ListDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL);
        if (pcControlDialog != null) {
            pcControlDialog.setOnClickListener(new PcControlChoiceListener(this));
        }

        MessageDialogFragment pcControlConfirmDialog = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL_CONFIRM);
        if (pcControlConfirmDialog != null) {
            if (pcControlType != null) {
                pcControlConfirmDialog.setOnClickListener(new PcControlConfirmListener(pcControlType));
            }
        }

        MessageDialogFragment pcControlConfirmTimerDialog = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL_CONFIRM_TIMER);
        if (pcControlConfirmTimerDialog != null) {
            if (pcControlType != null) {
                pcControlConfirmTimerDialog.setOnClickListener(new PcControlConfirmTimerListener(pcControlType));
            }
        }

        InputDialogFragment inputPortDialog = (InputDialogFragment) fm.findFragmentByTag(TAG_DIALOG_INPUT_PORT);
        if (inputPortDialog != null) {
            inputPortDialog.setOnClickListener(new InputPortListener());
        }

        PcTimerDialogFragment pcTimerDialog = (PcTimerDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_TIMER);
        if (pcTimerDialog != null) {
            pcTimerDialog.setListener(new PcTimerSetListener());
        }
    }

    /**
     * Stores the timer data, redraws the label and restarts the local countdown. When remain is
     * zero or less, startPcTimerTimeUpdater cancels any countdown and starts none.
     */
    private void setPcTimer(PowerAction controlType, int time, int remain) {
        pcTimerControlType = controlType;
        pcTimerTime = time;
        // The Timer thread's tick changes it too, under the same lock.
        synchronized (this) {
            pcTimerRemain = remain;
        }

        updatePcTimerText(pcTimerControlType, remain);
        startPcTimerTimeUpdater();
    }

    /**
     * Pre-fills the field with the port currently shown. The keyboard allows signs and decimals,
     * but InputPortListener accepts only whole numbers in its range.
     */
    private void showInputPortDialog() {
        FragmentManager fm = getFragmentManager();
        InputDialogFragment fragment = (InputDialogFragment) fm.findFragmentByTag(TAG_DIALOG_INPUT_PORT);
        if (fragment == null) {
            fragment = InputDialogFragment.create(
                    R.string.change_port, txtPort.getText().toString(), 0,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    R.string.ok,
                    R.string.cancel
            );
            fragment.setOnClickListener(new InputPortListener());
            fragment.show(fm, TAG_DIALOG_INPUT_PORT);
        }
    }

    /**
     * Stores the action before the existence check, so restoreDialogs can rewire a dialog that is
     * already showing. Any action outside the three cases keeps the power-off message.
     */
    private void showPcControlConfirmDialog(PowerAction controlType) {
        this.pcControlType = controlType;

        FragmentManager fm = getFragmentManager();
        MessageDialogFragment fragment = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL_CONFIRM);
        if (fragment == null) {
            int messageRes = R.string.alert_poweroff;
            switch (controlType) {
                case POWER_OFF:
                    messageRes = R.string.alert_poweroff;
                    break;
                case SLEEP:
                    messageRes = R.string.alert_sleep;
                    break;
                case REBOOT:
                    messageRes = R.string.alert_reboot;
                    break;
            }

            fragment = MessageDialogFragment.create(
                    R.string.alert,
                    messageRes,
                    R.string.ok,
                    R.string.cancel
            );
            fragment.setOnClickListener(new PcControlConfirmListener(controlType));
            fragment.show(fm, TAG_DIALOG_PC_CONTROL_CONFIRM);
        }
    }

    /**
     * The message starts at 30 seconds. "run" replies handled in onResponse replace it with the
     * count the PC reports. The right button runs the action at once, and the left button cancels
     * it.
     */
    private void showPcControlConfirmTimerDialog(PowerAction controlType) {
        this.pcControlType = controlType;

        FragmentManager fm = getFragmentManager();
        MessageDialogFragment fragment = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL_CONFIRM_TIMER);
        if (fragment == null) {
            String message = null;
            int rightBtnRes = R.string.ok;
            switch (controlType) {
                case POWER_OFF:
                    message = getString(R.string.alert_poweroff_countdown, 30);
                    rightBtnRes = R.string.pc_action_poweroff_now;
                    break;
                case SLEEP:
                    message = getString(R.string.alert_sleep_countdown, 30);
                    rightBtnRes = R.string.pc_action_sleep_now;
                    break;
                case REBOOT:
                    message = getString(R.string.alert_reboot_countdown, 30);
                    rightBtnRes = R.string.pc_action_reboot_now;
                    break;
            }

            // If the action matches none of the three cases, message stays null and the button
            // keeps the plain OK label.
            fragment = MessageDialogFragment.create(
                    R.string.alert,
                    message,
                    rightBtnRes,
                    R.string.cancel,
                    false
            );
            fragment.setOnClickListener(new PcControlConfirmTimerListener(controlType));
            fragment.show(fm, TAG_DIALOG_PC_CONTROL_CONFIRM_TIMER);
        }
    }

    /**
     * The order of the pc_actions array items must match the indexes 0 to 2 that
     * PcControlChoiceListener maps to power off, sleep and reboot.
     */
    private void showPcControlDialog() {
        String[] items = getResources().getStringArray(R.array.pc_actions);

        FragmentManager fm = getFragmentManager();
        ListDialogFragment fragment = (ListDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL);
        if (fragment == null) {
            fragment = ListDialogFragment.create(
                    R.string.pc_action_prompt,
                    items,
                    R.string.cancel
            );
            fragment.setOnClickListener(new PcControlChoiceListener(this));
            fragment.show(fm, TAG_DIALOG_PC_CONTROL);
        }
    }

    private void showPcScheduleDialog() {
        FragmentManager fm = getFragmentManager();
        PcTimerDialogFragment fragment = (PcTimerDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_TIMER);
        if (fragment == null) {
            fragment = PcTimerDialogFragment.create(pcTimerControlType, pcTimerTime);
            fragment.setListener(new PcTimerSetListener());
            fragment.show(fm, TAG_DIALOG_PC_TIMER);
        }
    }

    /**
     * Maps the stored app code to a list row: code 1 selects row 0, code 2 selects row 1, and any
     * other code falls back to row 0. The row order must match AppChoiceListener.
     */
    private void showSelectAppDialog() {
        int currentItem = 0;
        int appChoice = AppSettings.getInstance().getDefaultAppCode();
        if (appChoice == 1) {
            currentItem = 0;
        } else if (appChoice == 2) {
            currentItem = 1;
        }

        String[] items = getResources().getStringArray(R.array.default_apps);

        FragmentManager fm = getFragmentManager();
        ListDialogFragment fragment = (ListDialogFragment) fm.findFragmentByTag(TAG_DIALOG_SELECT_APP);
        if (fragment == null) {
            fragment = ListDialogFragment.createSingleChoice(
                    R.string.settings_default_app,
                    items,
                    currentItem,
                    R.string.cancel
            );
            fragment.setOnClickListener(new AppChoiceListener(this));
            fragment.show(fm, TAG_DIALOG_SELECT_APP);
        }
    }

    /**
     * Replaces any running heartbeat. The first request goes out at once and then every 120000 ms.
     * Each reply arrives in onResponse as an "exetimer" response and corrects the local countdown.
     */
    private void startPcTimerStateTimer() {
        if (pcTimerStateUpdater != null) {
            pcTimerStateUpdater.cancel();
            pcTimerStateUpdater = null;
        }
        pcTimerStateUpdater = new Timer("Timer-PcTimerStateUpdater");
        pcTimerStateUpdater.schedule(new TimerTask() {
            @Override
            public void run() {
                // kind of heartbeat
                Command command = new Command("exetimer", PlayerType.GOM_REMOTE);
                command.putParam("action", "state");
                ConnectionManager.getInstance().sendRequest(command);
            }
        }, 0, 2 * 60 * 1000L);
    }

    /**
     * The first tick comes one full period after the start, not at once. The task is built with
     * the same period so it can later tell whether the period should change.
     */
    private void startPcTimerTimeUpdater() {
        if (pcTimerTimeUpdater != null) {
            pcTimerTimeUpdater.cancel();
            pcTimerTimeUpdater = null;
        }
        if (pcTimerRemain <= 0) {
            return;
        }

        long period = getPeriod();

        pcTimerTimeUpdater = new Timer("Timer-PcTimerTimeUpdater");
        pcTimerTimeUpdater.schedule(new PcTimerTask(period), period, period);
    }

    private void updateDefaultAppText(int nameRes) {
        txtTargetApp.setText(nameRes);
    }

    /**
     * Updates the countdown dialog only while it is attached and only for the action the user
     * confirmed, so a reply about a different action leaves the message alone.
     */
    private void updatePcControlConfirmTimerDialog(PowerAction controlType, int remain) {
        if (controlType == null) {
            return;
        }

        FragmentManager fm = getFragmentManager();
        MessageDialogFragment fragment = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_PC_CONTROL_CONFIRM_TIMER);
        if (fragment != null && fragment.isAdded()) {
            if (pcControlType != null && pcControlType == controlType) {
                String message = null;
                switch (controlType) {
                    case POWER_OFF:
                        message = getString(R.string.alert_poweroff_countdown, remain);
                        break;
                    case SLEEP:
                        message = getString(R.string.alert_sleep_countdown, remain);
                        break;
                    case REBOOT:
                        message = getString(R.string.alert_reboot_countdown, remain);
                        break;
                }
                // Stays null for an action outside the three cases, and an empty message keeps the
                // old text.
                if (!StringUtils.isEmpty(message)) {
                    fragment.setMessage(message);
                }
            }
        }
    }

    /**
     * Guards against calls arriving through the handler after the fragment has detached.
     * txtPcTimerInfo is null when the timer row was never enabled.
     */
    private void updatePcTimerText(PowerAction controlType, int remain) {
        if (!isAdded()) {
            return;
        }
        if (txtPcTimerInfo == null) {
            return;
        }

        // Hides the spinner that onViewCreated showed while waiting for the first reply.
        pcTimerProgress.setVisibility(View.GONE);

        // A missing action or no remaining seconds (the local countdown may pass zero before the
        // next heartbeat) both mean no timer is set.
        if (controlType == null || remain <= 0) {
            txtPcTimerInfo.setText(R.string.not_set);
            return;

        }

        // The label takes the remaining seconds, not the total time, so it shrinks as the
        // countdown ticks.
        String time = VersionUtils.formatTime(getContext(), remain);

        switch (controlType) {
            case POWER_OFF:
                txtPcTimerInfo.setText(getString(R.string.pc_timer_info_poweroff, time));
                break;
            case SLEEP:
                txtPcTimerInfo.setText(getString(R.string.pc_timer_info_sleep, time));
                break;
            case REBOOT:
                txtPcTimerInfo.setText(getString(R.string.pc_timer_info_reboot, time));
                break;
        }
    }

    private void updatePort(String port) {
        txtPort.setText(port);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.getInstance().setUseOverTurnControl(isChecked);
    }

    /**
     * PC control and the timer also check the connection at click time, not only when the view was
     * built. Each promotion row logs a tracker event and then opens its store listing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.settings_pc_control) {
            if (ConnectionManager.getInstance().isConnected()) {
                showPcControlDialog();
            }
        } else if (id == R.id.settings_pc_timer) {
            if (ConnectionManager.getInstance().isConnected()) {
                showPcScheduleDialog();
            }
        } else if (id == R.id.settings_default) {
            showSelectAppDialog();
        } else if (id == R.id.settings_port) {
            showInputPortDialog();
        } else if (id == R.id.all_tutorial) {
            startActivity(TutorialActivity.createIntent(getContext(), false));
        } else if (id == R.id.all_open_source_notice) {
            String url = getString(R.string.url_open_source_notice);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else if (id == R.id.all_privacy_notice) {
            String url = getString(R.string.url_privacy_policy);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else if (id == R.id.settings_promo_audio) {
            GRApplication.getInstance().getTracker().trackEvent("gom", "click", "com.gomtv.gomaudio");
            MarketUtils.open(getContext(), "com.gomtv.gomaudio", "0000713722", "recommended_download");
        } else if (id == R.id.settings_promo_player_ko) {
            GRApplication.getInstance().getTracker().trackEvent("gom", "click", "com.fenmevik.gomplayerko");
            MarketUtils.open(getContext(), "com.fenmevik.gomplayerko", "0000684971", "recommended_download");
        } else if (id == R.id.settings_promo_gomtv) {
            GRApplication.getInstance().getTracker().trackEvent("gom", "click", "com.fenmevik.gomtv");
            MarketUtils.open(getContext(), "com.fenmevik.gomtv", "0000278046", "recommended_download");
        } else if (id == R.id.settings_promo_saver) {
            GRApplication.getInstance().getTracker().trackEvent("gom", "click", "com.gomcorp.gomsaver");
            MarketUtils.open(getContext(), "com.gomcorp.gomsaver", MarketUtils.DEFAULT_ID, "recommended_download");
        } else if (id == R.id.settings_promo_recorder) {
            GRApplication.getInstance().getTracker().trackEvent("gom", "click", "com.gomcorp.gomrecorder");
            MarketUtils.open(getContext(), "com.gomcorp.gomrecorder", "0000721403", "recommended_download");
        }
    }

    /**
     * Restores pcControlType here so it is ready when onViewCreated calls restoreDialogs. The
     * value is stored as the enum name by onSaveInstanceState.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            String type = savedInstanceState.getString("pcControlType");
            if (!StringUtils.isEmpty(type)) {
                pcControlType = PowerAction.valueOf(type);
            }
        }
    }

    /**
     * Without a connection, both PC rows are hidden. With a connection but an older protocol, only
     * the timer row is hidden and its views stay unbound, which leaves txtPcTimerInfo null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.frg_settings, container, false);

        AppSettings settings = AppSettings.getInstance();

        layout.findViewById(R.id.settings_pc_control).setOnClickListener(this);
        layout.findViewById(R.id.settings_default).setOnClickListener(this);
        layout.findViewById(R.id.settings_port).setOnClickListener(this);
        layout.findViewById(R.id.all_tutorial).setOnClickListener(this);
        layout.findViewById(R.id.all_open_source_notice).setOnClickListener(this);
        layout.findViewById(R.id.all_privacy_notice).setOnClickListener(this);

        if (!ConnectionManager.getInstance().isConnected()) {
            layout.findViewById(R.id.settings_pc_control_area).setVisibility(View.GONE);
            layout.findViewById(R.id.settings_pc_timer).setVisibility(View.GONE);
        } else {
            PCItem pcItem = ConnectionManager.getInstance().getPcItem();
            if (pcItem != null && VersionUtils.isVersionAtLeast(pcItem.protocolVersion, "1.3")) {
                isEnabledPcTimer = true;
                layout.findViewById(R.id.settings_pc_timer).setOnClickListener(this);
                txtPcTimerInfo = layout.findViewById(R.id.settings_pc_timer_title);
                pcTimerProgress = layout.findViewById(R.id.settings_pc_timer_progress);
            } else {
                isEnabledPcTimer = false;
                layout.findViewById(R.id.settings_pc_timer).setVisibility(View.GONE);
            }
        }

        CheckBox packageCheckBox = layout.findViewById(R.id.settings_default_checkbox);
        // Sets the saved state before attaching the listener, so the initial setChecked does not
        // write the same value back.
        packageCheckBox.setChecked(settings.isUseOverTurnControl());
        packageCheckBox.setOnCheckedChangeListener(this);

        txtTargetApp = layout.findViewById(R.id.settings_default_text_app);
        txtPort = layout.findViewById(R.id.settings_port_text);

        updateDefaultAppText(AppSettings.getInstance().getDefaultAppNameRes());
        updatePort(String.valueOf(AppSettings.getInstance().getPort()));

        TextView txtVersion = layout.findViewById(R.id.app_version);
        PackageManager packageManager = getContext().getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            // Shows the package's version name followed by the version code in parentheses.
            txtVersion.setText(info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Registered here so that onResponse and onDisconnected reach this fragment while its view
        // exists.
        ConnectionManager.getInstance().addListener(this);

        layout.findViewById(R.id.settings_promo_player_ko).setOnClickListener(this);
        layout.findViewById(R.id.settings_promo_audio).setOnClickListener(this);
        layout.findViewById(R.id.settings_promo_gomtv).setOnClickListener(this);
        layout.findViewById(R.id.settings_promo_saver).setOnClickListener(this);
        layout.findViewById(R.id.settings_promo_recorder).setOnClickListener(this);

        String countryCode = AppSettings.getInstance().getCheckIpCountry();
        if (StringUtils.isEmpty(countryCode) || !countryCode.equalsIgnoreCase("kr")) {
            // GOM TV is only shown in Korea.
            layout.findViewById(R.id.settings_promo_gomtv).setVisibility(View.GONE);
        }

        return layout;
    }

    /**
     * Stops both timers so that no tick posts work for a view that is gone, and unregisters from
     * the connection manager.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (pcTimerTimeUpdater != null) {
            pcTimerTimeUpdater.cancel();
            pcTimerTimeUpdater = null;
        }

        if (pcTimerStateUpdater != null) {
            pcTimerStateUpdater.cancel();
            pcTimerStateUpdater = null;
        }

        ConnectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onDisconnected(boolean graceful) {
        // Without a connection this screen is useless, so finish the activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Only the confirm dialogs' action is saved. Timer data is fetched again by the heartbeat
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pcControlType != null) {
            outState.putString("pcControlType", pcControlType.name());
        }
    }

    /**
     * When the timer is enabled, the label is blanked and the spinner shown until the first
     * heartbeat reply reaches updatePcTimerText. Dialogs are rewired after that.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isEnabledPcTimer) {
            startPcTimerStateTimer();

            pcTimerProgress.setVisibility(View.VISIBLE);
            txtPcTimerInfo.setText("");
        }

        restoreDialogs();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectFailed(AbstractConnection.ConnectError error) {
    }

    /**
     * for PC Control
     */
    @Override
    public void onResponse(RemoteResponse response) {
        String cmd = response.getCommand();

        if (StringUtils.isEmpty(cmd)) {
            return;
        }

        // Replies to a power action: "cancel" or "execute" closes the countdown dialog, and "run"
        // with a count updates its message. A count that cannot be parsed shows 0.
        if ("poweroff".equals(cmd) || "sleep".equals(cmd) || "reboot".equals(cmd)) {
            Object stateValue = response.getParam("state");
            if (stateValue != null) {
                String state = (String) stateValue;
                if (state.equals("cancel") || state.equals("execute")) {
                    closePcControlConfirmTimerDialog();
                } else if (state.equals("run")) {
                    String countText = (String) response.getParam("count");
                    if (countText != null) {
                        int remain = StringUtils.parseInt(countText, 0);
                        updatePcControlConfirmTimerDialog(PowerAction.fromValue(cmd), remain);
                    }
                }
            }
        }

        // Timer replies: missing or unparsable fields become 0 or a null action, which
        // updatePcTimerText shows as not set. For example, count "3600", action "sleep" and
        // seconds "7200" show sleep with 3600 s left and tick every 60 s.
        if ("exetimer".equals(cmd)) {
            String countText = (String) response.getParam("count");
            int remain = 0;
            if (!StringUtils.isEmpty(countText)) {
                remain = StringUtils.parseInt(countText, 0);
            }

            PowerAction action = null;
            String actionText = (String) response.getParam("action");
            if (!StringUtils.isEmpty(actionText)) {
                action = PowerAction.fromValue(actionText);
            }

            int time = 0;
            String timeText = (String) response.getParam("seconds");
            if (!StringUtils.isEmpty(timeText)) {
                time = StringUtils.parseInt(timeText, 0);
            }

            setPcTimer(action, time, remain);

            Logger.log(TAG, "[PC Timer] (real) action : " + action + " , time : " + time + " , remain : " + remain);
        }
    }

    /**
     * Static, so it holds the fragment only through the reference passed in. restoreDialogs
     * supplies a new one after recreation.
     */
    static class AppChoiceListener implements DialogInterface.OnClickListener {
        SettingsFragment settingsFragment;

        AppChoiceListener(SettingsFragment settingsFragment) {
            this.settingsFragment = settingsFragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The choice is saved even when the fragment is no longer attached. Only the label
            // update is skipped. An index other than 0 or 1 changes nothing and would show the
            // first app's name.
            dialog.dismiss();
            int nameRes = PlayerType.GOM_PLAYER.getNameRes();
            if (which == 0) {
                AppSettings.getInstance().setDefaultApp(PlayerType.GOM_PLAYER);
                nameRes = PlayerType.GOM_PLAYER.getNameRes();
            } else if (which == 1) {
                AppSettings.getInstance().setDefaultApp(PlayerType.GOM_AUDIO);
                nameRes = PlayerType.GOM_AUDIO.getNameRes();
            }

            if (!settingsFragment.isAdded()) {
                return;
            }

            settingsFragment.updateDefaultAppText(nameRes);
        }
    }

    /**
     * Accepts ports from 1024 to 49151 inclusive. For example, "8080" is saved and shown. "80" is
     * ignored, and so is "abc", because its parse falls back to -1; the dialog is already
     * dismissed in either case.
     */
    class InputPortListener implements InputDialogFragment.OnInputListener {

        @Override
        public void onInput(DialogInterface dialog, int which, String input) {
            dialog.dismiss();

            if (!isAdded()) {
                return;
            }

            // Only the positive button saves. Cancel just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                int port = StringUtils.parseInt(input, -1);
                if (port < 1024 || port > 49151) {
                    // It is available in a range from 1024 to 49151.
                    return;
                }

                AppSettings.getInstance().setPort(port);
                updatePort(String.valueOf(port));
            }
        }
    }

    /**
     * Row indexes 0 to 2 follow the pc_actions order. Any other index only dismisses the dialog.
     * Each branch checks isAdded because the dialog can outlive the fragment's attachment.
     */
    static class PcControlChoiceListener implements DialogInterface.OnClickListener {
        SettingsFragment settingsFragment;

        PcControlChoiceListener(SettingsFragment settingsFragment) {
            this.settingsFragment = settingsFragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (which == 0) {
                // Power Off
                if (settingsFragment.isAdded()) {
                    settingsFragment.showPcControlConfirmDialog(PowerAction.POWER_OFF);
                }
                return;
            }
            if (which == 1) {
                // Sleep
                if (settingsFragment.isAdded()) {
                    settingsFragment.showPcControlConfirmDialog(PowerAction.SLEEP);
                }
                return;
            }
            if (which == 2) {
                // Reboot
                if (settingsFragment.isAdded()) {
                    settingsFragment.showPcControlConfirmDialog(PowerAction.REBOOT);
                }
            }
        }
    }

    /**
     * On OK, sends the bare action command and then opens the countdown dialog, where the user can
     * run it at once or cancel. Any other button only dismisses.
     */
    class PcControlConfirmListener implements DialogInterface.OnClickListener {
        PowerAction controlType;

        PcControlConfirmListener(PowerAction controlType) {
            this.controlType = controlType;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (!isAdded()) {
                return;
            }

            if (which == DialogInterface.BUTTON_POSITIVE) {
                String command = null;
                switch (controlType) {
                    case POWER_OFF:
                        command = "poweroff";
                        break;
                    case SLEEP:
                        command = "sleep";
                        break;
                    case REBOOT:
                        command = "reboot";
                        break;
                }

                // Stays empty for an action outside the three cases, so nothing is sent and no
                // countdown dialog opens.
                if (StringUtils.isEmpty(command)) {
                    return;
                }

                Command c = new Command(command, PlayerType.GOM_REMOTE);
                ConnectionManager.getInstance().sendRequest(c);

                showPcControlConfirmTimerDialog(controlType);

                GRApplication.getInstance().getTracker().trackEvent("pc", "request", command);
            }
        }
    }

    /**
     * Sends the confirmed action again with an "action" parameter: "execute" for the right button
     * and "cancel" for the left. The PC's reply then closes the dialog through onResponse.
     */
    class PcControlConfirmTimerListener implements DialogInterface.OnClickListener {
        PowerAction controlType;

        PcControlConfirmTimerListener(PowerAction controlType) {
            this.controlType = controlType;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (!isAdded()) {
                return;
            }

            String command = null;
            switch (controlType) {
                case POWER_OFF:
                    command = "poweroff";
                    break;
                case SLEEP:
                    command = "sleep";
                    break;
                case REBOOT:
                    command = "reboot";
                    break;
            }

            if (StringUtils.isEmpty(command)) {
                return;
            }

            Command c = new Command(command, PlayerType.GOM_REMOTE);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // execute
                c.putParam("action", "execute");

                GRApplication.getInstance().getTracker().trackEvent("pc", "execute", command);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // cancel
                c.putParam("action", "cancel");

                GRApplication.getInstance().getTracker().trackEvent("pc", "cancel", command);
            }

            ConnectionManager.getInstance().sendRequest(c);
        }
    }

    /**
     * Shows the new timer at once, with remaining time equal to the full time, before the PC
     * answers. A null action is sent as "cancel", and the next heartbeat reply replaces these
     * local values.
     */
    class PcTimerSetListener implements PcTimerDialogFragment.OnTimerSetListener {
        @Override
        public void onTimerSet(PowerAction controlType, int time) {
            setPcTimer(controlType, time, time);

            Command command = new Command("exetimer", PlayerType.GOM_REMOTE);
            if (controlType == null) {
                command.putParam("action", "cancel");
            } else {
                switch (controlType) {
                    case POWER_OFF:
                        command.putParam("action", "poweroff");
                        break;
                    case SLEEP:
                        command.putParam("action", "sleep");
                        break;
                    case REBOOT:
                        command.putParam("action", "reboot");
                        break;
                }
            }
            command.putParam("seconds", String.valueOf(time));

            ConnectionManager.getInstance().sendRequest(command);
        }
    }

    /**
     * Counts down between heartbeats by subtracting the period in seconds on each tick. For
     * example, with 130 s left and 60 s ticks, one tick leaves 70 s; getPeriod then returns 10 s,
     * so this task cancels itself and asks for a new Timer.
     */
    class PcTimerTask extends TimerTask {
        long period;

        PcTimerTask(long period) {
            this.period = period;
        }

        @Override
        public void run() {
            Logger.log(TAG, "[PC Timer] (fake) action : " + pcTimerControlType + " , time : " + pcTimerTime + " , remain : " + pcTimerRemain + " - period : " + period);

            if (pcTimerControlType != null) {
                synchronized (SettingsFragment.this) {
                    pcTimerRemain -= (period / 1000);
                }
                // Views may only be touched on the handler's thread, and the posted update reads
                // pcTimerRemain when it runs, not when it is posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePcTimerText(pcTimerControlType, pcTimerRemain);
                    }
                });

                long p = getPeriod();
                if (period != p) {
                    // need to restart timer
                    Logger.log(TAG, "[PC Timer] (fake) restart timer");

                    // Only this task stops here. startPcTimerTimeUpdater, posted below, cancels
                    // the old Timer and schedules a new task with the new period.
                    cancel();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Not once the view is gone: onDestroyView has stopped the timers.
                            if (getView() != null) {
                                startPcTimerTimeUpdater();
                            }
                        }
                    });
                }
            } else {
                // A null action means no timer is set, so the countdown stops until setPcTimer
                // starts it again.
                cancel();
            }
        }
    }
}
