/*
 * Drives the audio-player control screen. Layout buttons send a mute command, open the shared
 * speed dialog, or open a single-choice list of equalizer presets, and onResult copies the
 * session's stored AlbumInfo flags onto the mute and equalizer buttons. All state is read through
 * RemoteSession.getInstance().selectState(GomApp.GOM_AUDIO), and the preset names come from its
 * files array; when that array is null, a request for it is sent instead of showing a dialog. The
 * dialog list puts an extra "not set" entry at position 0, so each dialog position is one above
 * its files index, and setEqualizerPreset undoes that shift before sending.
 */
package com.fenmevik.remote.control;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.PresetValues;
import com.fenmevik.remote.common.ListDialogFragment;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.AlbumInfo;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.MediaInfo;
import com.fenmevik.remote.data.SliderRange;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;

public class GomAudioControlFragment extends AdvancedControlFragment implements View.OnClickListener {

    private View equalizerButton;
    private View muteButton;

    @Override
    protected GomApp getAppType() {
        return GomApp.GOM_AUDIO;
    }

    /**
     * The cast assumes the stored GOM_AUDIO state is an AlbumInfo. busy sets the mute button and
     * scanned sets the equalizer button. The buttons stay null until onCreateView assigns them,
     * which is why they are checked, and results that reach a detached fragment are dropped.
     */
    @Override
    public void onResult(MediaInfo mediaInfo) {
        if (!isAdded()) {
            return;
        }
        AlbumInfo albumInfo = (AlbumInfo) mediaInfo;
        if (muteButton != null) {
            muteButton.setSelected(albumInfo.busy);
        }
        if (equalizerButton != null) {
            equalizerButton.setSelected(albumInfo.scanned);
        }
    }

    @Override
    protected void onInit() {
        super.onInit();

        // A dialog restored after recreation has no listener from this instance, so one is
        // attached again here, with the same "not set"-prefixed list it was shown with.
        ListDialogFragment dialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(
                "GomAudioAdvancedControlFragment.EqualizerDialog");
        if (dialog != null) {
            String[] equalizerList = ((AlbumInfo) RemoteSession.getInstance().selectState(
                    GomApp.GOM_AUDIO)).files;
            String[] dialogList = equalizerList;
            if (equalizerList != null) {
                dialogList = new String[equalizerList.length + 1];
                dialogList[0] = getResources().getString(R.string.not_set);
                System.arraycopy(equalizerList, 0, dialogList, 1, equalizerList.length);
            }
            dialog.setListener(new EqualizerPresetListener(dialogList));
        }
    }

    public static GomAudioControlFragment newInstance() {
        return new GomAudioControlFragment();
    }

    /**
     * When no preset list is stored yet, this tap only sends an "eqpresetlist" request and shows
     * nothing.
     */
    private void showEqualizerDialog() {
        AlbumInfo albumInfo = (AlbumInfo) RemoteSession.getInstance().selectState(GomApp.GOM_AUDIO);
        String[] equalizerList = albumInfo.files;
        if (equalizerList == null) {
            Command command = new Command("eqpresetlist", GomApp.GOM_AUDIO);
            RemoteSession.getInstance().sendCommand(command);
        } else {
            // The preselected entry comes from genre only while scanned is set; otherwise position
            // 0, the "not set" entry, stays selected.
            String scannedEffect = null;
            if (albumInfo.scanned) {
                scannedEffect = albumInfo.genre;
            }
            int currentSelection = 0;
            String[] dialogList = new String[equalizerList.length + 1];
            dialogList[0] = getResources().getString(R.string.not_set);
            System.arraycopy(equalizerList, 0, dialogList, 1, equalizerList.length);
            if (!StringUtils.isBlank(scannedEffect)) {
                // The search runs over the files array, which has no "not set" entry, so i is a
                // files index and the increment below turns it into a dialog position. Example:
                // files {"Rock","Pop","Jazz"} with genre "Pop" gives i = 1, then 2, which is "Pop"
                // in {"not set","Rock","Pop","Jazz"}.
                for (int i = 0; i < equalizerList.length; i++) {
                    if (equalizerList[i].equals(scannedEffect)) {
                        currentSelection = i;
                        break;
                    }
                }
            }
            if (albumInfo.scanned) {
                currentSelection++;
            }
            // If a dialog with this tag already exists it is left alone, so repeated taps do not
            // stack dialogs; onInit looks up the same tag.
            ListDialogFragment dialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(
                    "GomAudioAdvancedControlFragment.EqualizerDialog");
            if (dialog == null) {
                dialog = ListDialogFragment.newSingleChoiceInstance(
                        R.string.settings_audio_effect, dialogList, currentSelection,
                        R.string.cancel);
                dialog.setListener(new EqualizerPresetListener(dialogList));
                dialog.show(getFragmentManager(),
                        "GomAudioAdvancedControlFragment.EqualizerDialog");
            }
        }
    }

    /**
     * Holds the same list the dialog shows, so the clicked position indexes that array and the
     * name sent matches the entry the user picked.
     */
    class EqualizerPresetListener implements DialogInterface.OnClickListener {
        String[] presets;

        EqualizerPresetListener(String[] presets) {
            this.presets = presets;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The dialog is dismissed in every case, but no command is sent once the fragment is
            // detached.
            if (GomAudioControlFragment.this.isAdded()) {
                setEqualizerPreset(which, presets[which]);
            }
        }
    }

    private void setEqualizerPreset(int preset, String name) {
        // Position 0 is the "not set" entry and is sent as preset index -1.
        int index;
        if (preset == 0) {
            index = -1;
        } else {
            index = preset - 1;
        }
        // Example: tapping position 3 sends presetindex 2 with that entry's name; tapping position
        // 0 sends presetindex -1 and no name.
        Command command = new Command("seteqpreset", GomApp.GOM_AUDIO);
        command.setExtra("presetindex", String.valueOf(index));
        if (index >= 0) {
            command.setExtra("name", name);
        }
        RemoteSession.getInstance().sendCommand(command);
    }

    /**
     * Chooses the volume slider range before any view exists. It uses the session's reported range
     * when there is one; otherwise it builds a local default from 10 to 200 in steps of 10,
     * starting at 100. playerState and speedValues are fields of the parent class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaInfo state = RemoteSession.getInstance().selectState(GomApp.GOM_AUDIO);
        if (state.volumeRange != null) {
            playerState = state.volumeRange;
        } else {
            playerState = new SliderRange();
            playerState.max = 200;
            playerState.min = 10;
            playerState.interval = 10;
            playerState.defaultValue = 100;
            playerState.current = 100;
        }
        speedValues = PresetValues.sizeSteps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_control_audio, container, false);

        View speedButton = rootView.findViewById(R.id.btn_speed);
        speedButton.setOnClickListener(this);

        equalizerButton = rootView.findViewById(R.id.btn_equalizer);
        equalizerButton.setOnClickListener(this);

        muteButton = rootView.findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);

        MediaInfo mediaInfo = RemoteSession.getInstance().selectState(GomApp.GOM_AUDIO);

        // A range the session reports after onCreate replaces the default chosen there; when none
        // is reported, the default is kept.
        if (mediaInfo.volumeRange != null) {
            playerState = mediaInfo.volumeRange;
        }

        onResult(mediaInfo);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_equalizer) {
            showEqualizerDialog();
        } else if (id == R.id.btn_speed) {
            showSpeedDialog();
        } else if (id == R.id.btn_mute) {
            // Mute only sends a command and leaves the button's selected state alone; onResult is
            // the only place that sets it.
            RemoteSession.getInstance().sendCommand(new Command("mute", getAppType()));
        }
    }
}
