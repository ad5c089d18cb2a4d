/*
 * Lets the user change playback speed for one target player, either coarsely through a set of unit
 * steps or finely through the range's interval. The target app, speed range and unit set arrive as
 * arguments; the speed range is also the live state. Every change reported by SpeedAdjuster is
 * stored in speedRange.current, shown as text, and sent at once as a setplayrate command. As a
 * result, OK only closes the dialog, and Reset moves the adjuster back to the range's default
 * value.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import com.fenmevik.remote.R;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

public class SpeedOptionsDialogFragment extends BaseDialogFragment implements SpeedAdjuster.SpeedChangeListener {
    private static final String ARG_RANGE_INFO = "rangeInfo";
    private static final String ARG_SPEED_UNIT = "unitSet";
    private static final String ARG_TARGET_APP = "targetApp";
    private SpeedAdjuster speedAdjuster;
    private RangeInfo speedRange;
    private float[] speedUnitSet;
    private PlayerType targetApp;

    public static SpeedOptionsDialogFragment create(PlayerType targetApp, RangeInfo speedRange, float[] speedUnitSet) {
        SpeedOptionsDialogFragment dialog = new SpeedOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET_APP, targetApp.getKey());
        args.putParcelable(ARG_RANGE_INFO, speedRange);
        args.putFloatArray(ARG_SPEED_UNIT, speedUnitSet);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The player type travels as its key string and is rebuilt from it here.
        targetApp = PlayerType.fromKey(args.getString(ARG_TARGET_APP));
        speedRange = args.getParcelable(ARG_RANGE_INFO);
        speedUnitSet = args.getFloatArray(ARG_SPEED_UNIT);
    }

    @Nullable
    @Override
    protected View onCreateCustomView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialogfragment_speedoptions, container, false);
        RadioButton buttonCoarseTuning = v.findViewById(R.id.id_radio_coarsetuning);
        buttonCoarseTuning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These listeners are registered before speedAdjuster is built, so the null check
                // covers any call that arrives before then.
                if (isChecked && speedAdjuster != null) {
                    speedAdjuster.setUnitSet(speedUnitSet);
                }
            }
        });

        RadioButton buttonFineTuning = v.findViewById(R.id.id_radio_finetuning);
        buttonFineTuning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && speedAdjuster != null) {
                    // Fine mode replaces the unit steps with the range's fixed interval; coarse
                    // mode puts the unit set back.
                    speedAdjuster.setInterval(speedRange.interval);
                }
            }
        });

        float value = speedRange.current;
        if (savedInstanceState != null) {
            // After recreation the saved speed replaces the one passed in the arguments.
            value = savedInstanceState.getFloat("currentValue", value);
        }

        View adjusterView = v.findViewById(R.id.id_speedadjuster);
        speedAdjuster = new SpeedAdjuster(adjusterView);
        speedAdjuster.setMax(speedRange.max);
        speedAdjuster.setMin(speedRange.min);
        speedAdjuster.setUnitSet(speedUnitSet);
        speedAdjuster.setValue(value);
        speedAdjuster.setEnabled(true);
        speedAdjuster.setListener(this);
        setPlaySpeedText(value);

        // Coarse mode is selected last, so the dialog always opens in coarse mode; the unit set
        // was already applied above.
        buttonCoarseTuning.setChecked(true);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // speedRange.current is updated on every change, so this saves the last speed sent.
        outState.putFloat("currentValue", speedRange.current);
    }

    @Override
    public void onValueChanged(SpeedAdjuster adjuster, float speed) {
        if (adjuster == speedAdjuster && speedAdjuster != null) {
            // Keeping the range current in step with the adjuster is what lets onSaveInstanceState
            // restore the right speed.
            speedRange.current = speed;
            setPlaySpeedText(speed);

            Command c = new Command("setplayrate", targetApp);
            c.putParam("playrate", String.valueOf(speed));
            ConnectionManager.getInstance().sendRequest(c);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.speed_options);
        // OK has no listener because each change has already been sent.
        setPositiveButton(R.string.ok, null);
        setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isAdded()) return;
                if (speedAdjuster != null) {
                    // Reset goes through the adjuster rather than sending a command directly.
                    speedAdjuster.setValue(speedRange.defaultValue);
                }
            }
        });
    }

    protected void setPlaySpeedText(float speed) {
        if (targetApp == PlayerType.GOM_AUDIO) {
            // For the audio player the value is divided by 100 before display, so 150 shows as
            // "1.5"; other players show the value as it is.
            String text = String.format("%.1f", speed / 100);
            speedAdjuster.setText(text);
        } else {
            String text = String.format("%.1f", speed);
            speedAdjuster.setText(text);
        }
    }
}
