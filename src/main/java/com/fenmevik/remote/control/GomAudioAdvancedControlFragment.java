/*
 * Advanced-control panel for the GOM Audio player, with speed, equalizer and mute buttons whose
 * clicks send Commands through ConnectionManager. The equalizer dialog is built from the cached
 * ImageContentState preset names with an "Off" entry at index 0. A chosen index is mapped back to
 * a preset index and sent as "seteqpreset". onAppSettingsUpdated mirrors the mute and equalizer
 * flags in the buttons' selected state. restoreDialogs gives a recreated equalizer dialog a new
 * click listener. The speed range comes from the player state or a built-in default.
 */
package com.fenmevik.remote.control;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.AppConstants;
import com.fenmevik.remote.common.ListDialogFragment;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ImageContentState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.RangeInfo;

public class GomAudioAdvancedControlFragment extends AdvancedControlFragment
        implements View.OnClickListener {
    public static final String TAG = "GomAudioAdvancedControlFragment";

    private static final String TAG_DIALOG_EQUALIZER =
            "GomAudioAdvancedControlFragment.EqualizerDialog";

    public static GomAudioAdvancedControlFragment create() {
        return new GomAudioAdvancedControlFragment();
    }

    private View btnEqualizer;

    private View btnMute;

    private void setEqualizerPreset(int selectedIndex, String name) {
        // Dialog index 0 is "Off" and becomes presetindex -1 with no name; for example, index 3
        // becomes presetindex 2 with that entry's text as the name.
        int index = selectedIndex == 0 ? -1 : selectedIndex - 1;

        Command cmd = new Command("seteqpreset", PlayerType.GOM_AUDIO);
        cmd.putParam("presetindex", String.valueOf(index));
        if (index >= 0) {
            cmd.putParam("name", name);
        }
        ConnectionManager.getInstance().sendRequest(cmd);
    }

    private void showEqualizerOptionsDialog() {
        ImageContentState state = (ImageContentState)ConnectionManager
                .getInstance().getData(PlayerType.GOM_AUDIO);
        String[] presets = state.eqPresets;

        // With no preset list cached yet, this call only requests the list and shows nothing.
        if (presets == null) {
        	Command cmd = new Command("eqpresetlist", PlayerType.GOM_AUDIO);
            ConnectionManager.getInstance().sendRequest(cmd);
            return;
        }

        String[] items = new String[presets.length + 1]; // +1 for "Off"

        items[0] = getResources().getString(R.string.cf_eq_off);
        System.arraycopy(presets, 0, items, 1, presets.length);

        // checked is a dialog index: 0 when the equalizer is off; when it is on, the matching
        // preset position plus 1. For presets {"Rock","Pop"} with "Pop" active, i=1 gives checked
        // 2. With no match or an empty name it ends at 1, the first preset.
        int checked = 0;
        boolean on = state.isEqOn;
        if (on) {
            String preset = state.eqPreset;
            if (!StringUtils.isEmpty(preset)) {
                for (int i = 0; i < presets.length; i++) {
                    if (presets[i].equals(preset)) {
                        checked = i;
                        break;
                    }
                }
            }

            checked += 1;
        }

        // An equalizer dialog already present under the tag is left alone rather than duplicated.
        ListDialogFragment df = (ListDialogFragment)getFragmentManager()
                .findFragmentByTag(TAG_DIALOG_EQUALIZER);
        if (df == null) {
            df = ListDialogFragment.createSingleChoice(R.string.equalizer, items,
                    checked, R.string.dialog_btn_cancel);
            df.setOnClickListener(new EqualizerClickListener(items));
            df.show(getFragmentManager(), TAG_DIALOG_EQUALIZER);
        }
    }

    @Override
    protected PlayerType getTargetApp() {
        return PlayerType.GOM_AUDIO;
    }

    @Override
    public void onAppSettingsUpdated(ContentState state) {
        if (!isAdded()) {
            return;
        }

        // The GOM_AUDIO state is cast to ImageContentState here and in the other equalizer code.
        ImageContentState istate = (ImageContentState)state;
        if (btnMute != null) {
            btnMute.setSelected(istate.isMuted);
        }
        if (btnEqualizer != null) {
            btnEqualizer.setSelected(istate.isEqOn);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_speed) {
            showSpeedOptionsDialog();
        } else if (id == R.id.btn_equalizer) {
            showEqualizerOptionsDialog();
        } else if (id == R.id.btn_mute) {
            Command cmd = new Command("mute", getTargetApp());
            ConnectionManager.getInstance().sendRequest(cmd);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the player has not reported a range, the default is 10 to 200 in steps of 10, with
        // default and current values of 100; speedRange and speedUnitSet are read by the inherited
        // speed dialog.
        RangeInfo speedRange = ConnectionManager
                .getInstance().getData(PlayerType.GOM_AUDIO).playRateRange;
        if (speedRange != null) {
            this.speedRange = speedRange;
        } else {
            this.speedRange = new RangeInfo();
            this.speedRange.max = 200;
            this.speedRange.min = 10;
            this.speedRange.interval = 10;
            this.speedRange.defaultValue = 100;
            this.speedRange.current = 100;
        }

        speedUnitSet = AppConstants.SPEED_UNIT_SET_AUDIO;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cf_fragment, container, false);

        root.findViewById(R.id.btn_speed).setOnClickListener(this);
        btnEqualizer = root.findViewById(R.id.btn_equalizer);
        btnEqualizer.setOnClickListener(this);
        btnMute = root.findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(this);

        ContentState state = ConnectionManager
                .getInstance().getData(PlayerType.GOM_AUDIO);

        // Refreshed on each view creation, since a range may have arrived after onCreate.
        RangeInfo speedRange =  state.playRateRange;
        if (speedRange != null) {
            this.speedRange = speedRange;
        }

        // Sets the buttons' initial selected state from the cached state.
        onAppSettingsUpdated(state);

        return root;
    }

    @Override
    protected void restoreDialogs() {
        super.restoreDialogs();

        // A dialog recreated by the FragmentManager gets a new listener built from the same
        // Off-prefixed list, so "which" maps to the same entries as before.
        ListDialogFragment df = (ListDialogFragment)getFragmentManager()
                .findFragmentByTag(TAG_DIALOG_EQUALIZER);
        if (df != null) {
            ImageContentState state = (ImageContentState)ConnectionManager
                    .getInstance().getData(PlayerType.GOM_AUDIO);
            String[] presets = state.eqPresets;
            // The dialog lists an "Off" entry before the presets
            String[] items = presets;
            if (presets != null) {
                items = new String[presets.length + 1];
                items[0] = getResources().getString(R.string.cf_eq_off);
                System.arraycopy(presets, 0, items, 1, presets.length);
            }
            df.setOnClickListener(new EqualizerClickListener(items));
        }
    }

    /**
     * An inner class so it can reach this fragment's isAdded and setEqualizerPreset; the array is
     * the dialog's own item list, so which indexes it directly.
     */
    class EqualizerClickListener implements DialogInterface.OnClickListener {
        String[] presets;

        EqualizerClickListener(String[] presets) {
            this.presets = presets;
        }

        @Override
        public void onClick(DialogInterface dlg, int which) {
            dlg.dismiss();

            // The dialog is always dismissed, but nothing is sent once the fragment is detached.
            if (!isAdded()) {
                return;
            }

            setEqualizerPreset(which, presets[which]);
        }
    }
}
