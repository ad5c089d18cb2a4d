/*
 * Adjusts the playback rate of one target app with a ValueStepper. onCreate reads the target, the
 * SliderRange and the unit set from the arguments, and createContentView builds the stepper within
 * that range, starting at the saved or current value. Each stepper change reaches onValueChanged,
 * which stores it in rangeInfo.current, updates the text and sends a "setplayrate" command. Two
 * radio buttons switch between the unit-set values and fine steps of rangeInfo.interval, and the
 * initialize button resets the stepper to rangeInfo.defaultValue.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.fenmevik.remote.R;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.SliderRange;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;

public class SpeedSettingsDialogFragment extends BaseAlertDialogFragment implements
        ValueStepper.ValueChangeListener {

    public static SpeedSettingsDialogFragment newInstance(GomApp targetApp, SliderRange range, float[] unitSet) {
        SpeedSettingsDialogFragment fr = new SpeedSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putString("targetApp", targetApp.getKey());
        args.putParcelable("rangeInfo", range);
        args.putFloatArray("unitSet", unitSet);
        fr.setArguments(args);
        return fr;
    }

    private GomApp target;
    private ValueStepper speedAdjuster;
    /**
     * Discrete values used in normal tuning mode.
     */
    private float[] unitSet;
    /**
     * Bounds, interval, default value and current value. The current value is updated on every
     * change and saved across recreation.
     */
    private SliderRange rangeInfo;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.dlg_speed_settings, container, false);

        // Normal tuning steps through unitSet; fine tuning below steps by rangeInfo.interval
        // instead.
        RadioButton rdbNormalTuning = (RadioButton) rootView.findViewById(R.id.rdb_normal_tuning);
        rdbNormalTuning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked && speedAdjuster != null) {
                    speedAdjuster.setValues(unitSet);
                }
            }
        });
        RadioButton rdbFineTuning = (RadioButton) rootView.findViewById(R.id.rdb_fine_tuning);
        rdbFineTuning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && speedAdjuster != null) {
                    speedAdjuster.setStepSize(rangeInfo.interval);
                }
            }
        });

        float currentValue = rangeInfo.current;
        // A value saved in onSaveInstanceState takes precedence over the range's current value.
        if (savedInstanceState != null) {
            currentValue = savedInstanceState.getFloat("currentValue", rangeInfo.current);
        }

        View spdArea = rootView.findViewById(R.id.pnl_speed_adjuster);
        speedAdjuster = new ValueStepper(spdArea);
        speedAdjuster.setMaxValue(rangeInfo.max);
        speedAdjuster.setMinValue(rangeInfo.min);
        speedAdjuster.setValues(unitSet);
        speedAdjuster.setValue(currentValue);
        speedAdjuster.setLongPressEnabled(true);
        speedAdjuster.setChangeListener(this);

        showSpeed(currentValue);

        // Starts in normal tuning mode. speedAdjuster is already built here, so a resulting
        // checked-change callback can apply unitSet.
        rdbNormalTuning.setChecked(true);

        return rootView;
    }

    protected void showSpeed(float currentSpd) {
        // GOM_AUDIO values are shown divided by 100, so 150 displays as "1.5". Other targets show
        // the raw value with one decimal.
        if (target == GomApp.GOM_AUDIO) {
            String speedText = String.format("%.1f", Float.valueOf(currentSpd / 100.0f));
            speedAdjuster.setText(speedText);
        } else {
            String speedText = String.format("%.1f", Float.valueOf(currentSpd));
            speedAdjuster.setText(speedText);
        }
    }

    @Override
    public void onValueChanged(ValueStepper stepper, float newValue) {
        if (stepper == speedAdjuster && speedAdjuster != null) {
            // The raw, unscaled value is both stored and sent; for GOM_AUDIO, a step to 150 sends
            // "150.0".
            rangeInfo.current = newValue;
            showSpeed(rangeInfo.current);
            Command cmd = new Command("setplayrate", target);
            cmd.setExtra("playrate", String.valueOf(newValue));
            RemoteSession.getInstance().sendCommand(cmd);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        target = GomApp.fromKey(args.getString("targetApp"));
        rangeInfo = args.getParcelable("rangeInfo");
        unitSet = args.getFloatArray("unitSet");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("currentValue", rangeInfo.current);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.settings_speed);
        // OK sends nothing, because every change has already been sent by onValueChanged.
        setPositiveButton(R.string.ok, null);
        setNegativeButton(R.string.initialize, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isAdded() && speedAdjuster != null) {
                    // Resets the stepper to the range's default value.
                    speedAdjuster.setValue(rangeInfo.defaultValue);
                }
            }
        });
    }

}
