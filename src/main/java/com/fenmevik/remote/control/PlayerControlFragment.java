/*
 * Remote-control screen for a media player on a connected PC. Button presses become Command
 * objects sent through the ConnectionManager singleton, and responses and player state come back
 * through the listener callbacks. Those callbacks redraw the title, seek bar, play, repeat and
 * shuffle icons and the section-repeat panel. Section-repeat markers, volume estimates and seek
 * settings live in the ContentState that getData(targetApp) returns, and both this fragment and
 * responses read and write it. The fragment registers with ConnectionManager in onViewCreated and
 * unregisters in onDestroy. Views from onCreateView must exist before state updates are drawn.
 */
package com.fenmevik.remote.control;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.PlayerStateListener;
import com.fenmevik.remote.common.ClickRepeatHelper;
import com.fenmevik.remote.common.SpeedAdjuster;
import com.fenmevik.remote.common.AppSettingsListener;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.common.widget.GRSeekBar;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.ImageContentState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.PlaybackCommand;

/**
 * One fragment serves one PlayerType. It is its own listener for clicks, long clicks, the seek
 * bar, the connection, player state, app settings and both time adjusters.
 */
public class PlayerControlFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        AbstractConnection.ConnectionListener<RemoteResponse>, SeekBar.OnSeekBarChangeListener, PlayerStateListener,
        AppSettingsListener, SpeedAdjuster.SpeedChangeListener, SpeedAdjuster.ValueActionListener {

    public static final String TAG = PlayerControlFragment.class.getSimpleName();
    public static final String ARG_TARGET_APP = "targetApp";

    private static final String KEY_DATA = "currentStateData";

    /**
     * Used when no arguments are set. create() always stores a key, which onCreate turns back into
     * a PlayerType.
     */
    private PlayerType targetApp = PlayerType.GOM_PLAYER;

    private TextView txtTitle;
    private TextView txtPos;
    private TextView txtDuration;
    private GRSeekBar seekBar;
    private ImageButton btnPlay;
    private ImageButton btnRepeat;
    private ImageButton btnShuffle;
    private View btnSectionRepeat;

    /**
     * Last state drawn by onPlayerStateUpdated. It is saved in onSaveInstanceState and replayed in
     * onViewCreated. isPlaying and the play-button message read it.
     */
    private PlayerState currentState;
    private View pnlPlayControl;
    private View pnlPlayRepeat;

    /**
     * Target of a seek sent from this screen. Values of zero or below mean no seek is pending.
     * While it and prevPosition are both positive, onPlayerStateUpdated can skip stale positions.
     */
    private int seekPosition;
    /**
     * Last progress set without a user touch, or a bound set by a marker drag. A seek target above
     * it means a forward jump, and one below it means a backward jump.
     */
    private int prevPosition;

    /**
     * Formatted zero time. Both time adjusters get it as their starting format when the section
     * panel opens.
     */
    private String defaultTimeFormat;
    private TextView popupTimeText;
    private PopupWindow timePopup;

    private boolean isSectionRepeatMode;
    private SpeedAdjuster startTimeAdjuster;
    private SpeedAdjuster endTimeAdjuster;

    /**
     * Set in onCreateView only when the connected protocol is at least 1.6. showMessage does
     * nothing while it is false.
     */
    private boolean showFeedbackMessage = false;
    /**
     * True while a section marker is being dragged. Incoming player positions then leave the bar's
     * progress alone.
     */
    private boolean isSectionMarkerTracking = false;
    /**
     * Set when a marker drag pushes playback progress past the marker. The marker's
     * onStopTrackingTouch then sends one seek and clears it.
     */
    private boolean needPositionUpdate = false;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // fromKey gets the key written by create(); what it returns for a missing or unknown
            // key is up to PlayerType.
            targetApp = PlayerType.fromKey(args.getString(ARG_TARGET_APP));
        }
        // formatTime(0L) gives the zero time text that seeds the adjusters' format.
        defaultTimeFormat = VersionUtils.formatTime(0L);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_ctrl, container, false);
        txtTitle = view.findViewById(R.id.txtTitle);
        btnSectionRepeat = view.findViewById(R.id.btnSectionRepeat);

        PCItem pcItem = ConnectionManager.getInstance().getPcItem();
        // Section repeat needs protocol 1.6 or newer. Older versions hide the button and turn off
        // feedback messages, so showMessage shows nothing for them.
        if (pcItem != null && VersionUtils.isVersionAtLeast(pcItem.protocolVersion, "1.6")) {
            btnSectionRepeat.setOnClickListener(this);
            showFeedbackMessage = true;
        } else {
            // 구간 반복을 지원하지 않는 프로토콜 버전
            btnSectionRepeat.setVisibility(View.GONE);
            showFeedbackMessage = false;
        }

        txtPos = view.findViewById(R.id.txtPos);
        txtDuration = view.findViewById(R.id.txtDuration);

        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // The bar stays disabled until the first onPlayerStateUpdated, so setSectionStartTime and
        // setSectionEndTime do nothing before a duration is known.
        seekBar.setEnabled(false);

        pnlPlayControl = view.findViewById(R.id.pnlPlayControl);

        btnPlay = view.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);

        btnRepeat = view.findViewById(R.id.btnRepeat);
        btnRepeat.setOnClickListener(this);

        btnShuffle = view.findViewById(R.id.btnShuffle);
        btnShuffle.setOnClickListener(this);

        // Only GOM_AUDIO shows the repeat and shuffle buttons from here.
        if (targetApp == PlayerType.GOM_AUDIO) {
            btnRepeat.setVisibility(View.VISIBLE);
            btnShuffle.setVisibility(View.VISIBLE);
        }

        // The popup text is inflated without being attached to the container, because PopupWindow
        // takes it as its own content view.
        popupTimeText = (TextView) inflater.inflate(R.layout.fragment_seekbar_time_popup, container, false);
        timePopup = new PopupWindow(popupTimeText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View forward = view.findViewById(R.id.btnForward);
        // Forward, backward and both volume buttons go through ClickRepeatHelper with click and
        // long-click handlers, and onLongClick handles the same four ids. Stop, prev and next take
        // plain clicks only.
        ClickRepeatHelper forwardHelper = new ClickRepeatHelper(forward);
        forwardHelper.setOnClickListener(this);
        forwardHelper.setOnLongClickListener(this);

        View backward = view.findViewById(R.id.btnBackward);
        ClickRepeatHelper backwardHelper = new ClickRepeatHelper(backward);
        backwardHelper.setOnClickListener(this);
        backwardHelper.setOnLongClickListener(this);

        View stop = view.findViewById(R.id.btnStop);
        stop.setOnClickListener(this);

        view.findViewById(R.id.btnPrev).setOnClickListener(this);
        view.findViewById(R.id.btnNext).setOnClickListener(this);

        View volUp = view.findViewById(R.id.btnVolUp);
        ClickRepeatHelper volUpHelper = new ClickRepeatHelper(volUp);
        volUpHelper.setOnClickListener(this);
        volUpHelper.setOnLongClickListener(this);

        View volDn = view.findViewById(R.id.btnVolDn);
        ClickRepeatHelper volDnHelper = new ClickRepeatHelper(volDn);
        volDnHelper.setOnClickListener(this);
        volDnHelper.setOnLongClickListener(this);

        // The panel starts closed. onViewCreated reopens it if the shared state already has an
        // active section.
        btnSectionRepeat.setSelected(false);
        pnlPlayRepeat = view.findViewById(R.id.pnlPlayRepeat);
        pnlPlayRepeat.setVisibility(View.GONE);

        startTimeAdjuster = new SpeedAdjuster(view.findViewById(R.id.pnlTimeAdjustLeft));
        startTimeAdjuster.setEnabled(false);

        endTimeAdjuster = new SpeedAdjuster(view.findViewById(R.id.pnlTimeAdjustRight));
        endTimeAdjuster.setEnabled(false);

        view.findViewById(R.id.btnSectionStartSet).setOnClickListener(this);
        view.findViewById(R.id.btnSectionEndSet).setOnClickListener(this);
        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration here is undone in onDestroy, not onDestroyView, so callbacks can arrive
        // while the view is gone. onPlayerStateUpdated and showMessage check isAdded for that
        // reason.
        ConnectionManager.getInstance().addListener(this);

        // The saved state is drawn first so the bar has a duration before the section panel reads
        // seekBar.getMax().
        if (savedInstanceState != null) {
            PlayerState data = savedInstanceState.getParcelable(KEY_DATA);
            if (data != null) {
                onPlayerStateUpdated(data);
            }
        }

        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        if (myData.isSectionRepeat) {
            showSectionRepeatPanel();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_DATA, currentState);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        ConnectionManager.getInstance().removeListener(this);
    }

    /**
     * The panel's visibility stands for section-repeat mode. Closing it tells the player to cancel
     * and clears the shared flag before the markers are reset.
     */
    private void toggleSectionRepeatPanel() {
        if (pnlPlayRepeat.getVisibility() == View.GONE) {
            showSectionRepeatPanel();
        } else {
            sendSectionRepeatCancel();
            hideSectionRepeatPanel();
        }
    }

    /**
     * Opens the panel and arms both markers. The adjusters run from 0 to the bar's current max in
     * steps of 1, so a duration must already be set for them to cover the track. Markers come from
     * the shared ContentState when a section is active, and otherwise both sit at 0.
     */
    private void showSectionRepeatPanel() {
        isSectionRepeatMode = true;
        pnlPlayRepeat.setVisibility(View.VISIBLE);
        pnlPlayControl.setVisibility(View.GONE);
        btnSectionRepeat.setSelected(true);
        seekBar.setSectionStartEnabled(true);
        seekBar.setSectionEndEnabled(true);
        seekBar.setOnSectionStartSeekBarChangeListener(startMarkerChangeListener);
        seekBar.setOnSectionEndSeekBarChangeListener(endMarkerChangeListener);
        startTimeAdjuster.setFormat(defaultTimeFormat);
        startTimeAdjuster.setMin(0);
        startTimeAdjuster.setStep(1);
        startTimeAdjuster.setMax(seekBar.getMax());
        startTimeAdjuster.setSpeedChangeListener(this);
        startTimeAdjuster.setValueActionListener(this);

        endTimeAdjuster.setFormat(defaultTimeFormat);
        endTimeAdjuster.setMin(0);
        endTimeAdjuster.setStep(1);
        endTimeAdjuster.setMax(seekBar.getMax());
        endTimeAdjuster.setSpeedChangeListener(this);
        endTimeAdjuster.setValueActionListener(this);

        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        if (myData.isSectionRepeat) {
            seekBar.setSectionStart(myData.sectionStart);
            seekBar.setSectionEnd(myData.sectionEnd);
            startTimeAdjuster.setValue(myData.sectionStart);
            endTimeAdjuster.setValue(myData.sectionEnd);
        } else {
            seekBar.setSectionStart(0);
            seekBar.setSectionEnd(0);
        }
    }

    /**
     * Undoes showSectionRepeatPanel. Marker listeners are detached before the markers reset to 0,
     * so the reset is not sent as a new section.
     */
    private void hideSectionRepeatPanel() {
        isSectionRepeatMode = false;
        pnlPlayRepeat.setVisibility(View.GONE);
        pnlPlayControl.setVisibility(View.VISIBLE);
        btnSectionRepeat.setSelected(false);
        seekBar.setOnSectionStartSeekBarChangeListener(null);
        seekBar.setOnSectionEndSeekBarChangeListener(null);
        seekBar.setSectionStartEnabled(false);
        seekBar.setSectionEndEnabled(false);
        seekBar.setSectionStart(0);
        seekBar.setSectionEnd(0);
    }

    /**
     * Puts the start marker at the playback position. If the end is at or before it, the end jumps
     * to the bar's max so the section is never empty. Example: progress 400 and end 300 give start
     * 400, end max.
     */
    private void setSectionStartTime() {
        if (!seekBar.isEnabled()) {
            return;
        }

        int position = seekBar.getProgress();
        seekBar.setSectionStart(position);
        if (seekBar.getSectionEnd() <= position) {
            seekBar.setSectionEnd(seekBar.getMax());
        }
        sendSectionRepeatStart(seekBar.getSectionStart());
    }

    /**
     * Puts the end marker at the playback position. If the start is at or after it, the start
     * drops to 0. Example: progress 200 and start 250 give start 0, end 200. Only the end is sent.
     */
    private void setSectionEndTime() {
        if (!seekBar.isEnabled()) {
            return;
        }

        int position = seekBar.getProgress();
        seekBar.setSectionEnd(position);
        if (seekBar.getSectionStart() >= position) {
            seekBar.setSectionStart(0);
        }
        sendSectionRepeatEnd(seekBar.getSectionEnd());
    }

    /**
     * Records the start in the shared content state as sectionStart and marks a section active. Reopening
     * the view or an "abrepeat" response can then restore the panel.
     */
    private void sendSectionRepeatStart(int startPos) {
        // The shared state is written before the command goes out, so it shows the section even
        // before the player answers.
        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        myData.isSectionRepeat = true;
        myData.sectionStart = startPos;

        Command cmd = new Command("abrepeat", targetApp);
        cmd.putParam("action", "seta");
        cmd.putParam("pos", String.valueOf(startPos));
        ConnectionManager.getInstance().sendRequest(cmd);
    }

    /**
     * Records the end in the shared content state as sectionEnd and marks a section active.
     */
    private void sendSectionRepeatEnd(int endPos) {
        // Same ordering as sendSectionRepeatStart: local state first, then the "setb" command.
        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        myData.isSectionRepeat = true;
        myData.sectionEnd = endPos;

        Command cmd = new Command("abrepeat", targetApp);
        cmd.putParam("action", "setb");
        cmd.putParam("pos", String.valueOf(endPos));
        ConnectionManager.getInstance().sendRequest(cmd);
    }

    /**
     * Only the flag is cleared. sectionStart and sectionEnd keep their old values in the shared
     * state.
     */
    private void sendSectionRepeatCancel() {
        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        myData.isSectionRepeat = false;

        Command cmd = new Command("abrepeat", targetApp);
        cmd.putParam("action", "cancel");
        ConnectionManager.getInstance().sendRequest(cmd);
    }

    /**
     * True only for PLAY or PAUSE. STOP, CLOSE, a null playState or no state yet all count as not
     * playing.
     */
    private boolean isPlaying() {
        return currentState != null && currentState.playState != null
                && (currentState.playState == PlaybackCommand.PLAY || currentState.playState == PlaybackCommand.PAUSE);
    }

    /**
     * For GOM_AUDIO the content state is read as ImageContentState. Its tabIndex must index a
     * non-null playlist with at least one item. Other players only need a non-empty playLists.
     */
    private boolean hasPlayItem() {
        ContentState contentData = ConnectionManager.getInstance().getData(targetApp);
        return contentData.playLists != null && contentData.playLists.size() != 0 && !(targetApp == PlayerType.GOM_AUDIO
                && (
                    ((ImageContentState)contentData).tabIndex < 0
                    || contentData.playLists.size() <= ((ImageContentState)contentData).tabIndex
                    || contentData.playLists.get(((ImageContentState)contentData).tabIndex) == null
                    || contentData.playLists.get(((ImageContentState)contentData).tabIndex).items == null
                    || contentData.playLists.get(((ImageContentState)contentData).tabIndex).items.size() == 0
                )
            );
    }

    /**
     * Messages pass only when the protocol supports feedback and the fragment is attached. They
     * are shown only by a ControlActivity host.
     */
    private void showMessage(String message) {
        if (!showFeedbackMessage) {
            return;
        }

        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            ((ControlActivity)activity).showPlayerMessage(message);
        }
    }

    /**
     * The "ff" command is always sent. The message is a local estimate: progress plus seekValue,
     * capped at the bar's max. Example: progress 100, seekValue 10 and max 105 give 110, capped to
     * 105, so 100%. It is shown only while playing with a positive seekValue.
     */
    private void fastForward() {
        ConnectionManager.getInstance().sendRequest(new Command("ff", targetApp));
        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        if (isPlaying() && myData.seekValue > 0) {
            String timeStr;
            String totalTimeStr = VersionUtils.formatTime(getContext(), myData.seekValue);
            String diffMessage = getString(R.string.common_forward_fmt, totalTimeStr);
            int duration = seekBar.getProgress() + myData.seekValue;
            if (duration > seekBar.getMax()) {
                duration = seekBar.getMax();
            }
            timeStr = VersionUtils.formatTime(duration);
            // Percent is the estimated position over max, truncated. Example: 50 over 200 gives
            // 25.
            int percent = (int) ((float) duration/ seekBar.getMax()*100.0f);
            if ("keyframe".equals(myData.seekType)) {
                diffMessage += " / " + getString(R.string.common_key_frame);
            }
            timeStr += ":(" + percent + "%)";
            showMessage(diffMessage + "\n" + timeStr);
        }
    }

    /**
     * Mirror of fastForward for "rew". The estimate is progress minus seekValue, floored at 0.
     * Example: progress 5 and seekValue 10 give 0, so 0%.
     */
    private void fastRewind() {
        ConnectionManager.getInstance().sendRequest(new Command("rew", targetApp));
        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        if (isPlaying() && myData.seekValue > 0) {
            String timeStr;
            String totalTimeStr = VersionUtils.formatTime(getContext(), myData.seekValue);
            String diffMessage = getString(R.string.common_backward_fmt, totalTimeStr);
            int duration = seekBar.getProgress() - myData.seekValue;
            if (duration < 0) {
                duration = 0;
            }
            timeStr = VersionUtils.formatTime(duration);

            int percent = (int) ((float) duration/ seekBar.getMax()*100.0f);
            // A "keyframe" seek type adds the key-frame label to the first message line.
            if ("keyframe".equals(myData.seekType)) {
                diffMessage += " / " + getString(R.string.common_key_frame);
            }
            timeStr += ":(" + percent + "%)";
            showMessage(diffMessage + "\n" + timeStr);
        }
    }

    /**
     * The command is always sent. The estimate is shown and stored until a "volume" response
     * replaces it. GOM_PLAYER steps by 1 at or below 5, so 4 becomes 5 and 5 becomes 6. Otherwise
     * it steps by interval and is capped at maxVolume: 98 plus 5 with maxVolume 100 gives 100. The
     * int cast truncates, so 3.5 plus 1 gives 4.
     */
    private void volumeUp() {
        Command upCmd = new Command("volume", targetApp);
        upCmd.putParam("action", "up");
        ConnectionManager.getInstance().sendRequest(upCmd);

        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        if (!myData.getLoaded() || myData.volumeRange == null) {
            return;
        }

        // GOM_PLAYER uses a step of 1 at or below 5, for finer control at low volume. Other
        // players always use interval.
        float increment = 0;
        if (targetApp == PlayerType.GOM_PLAYER) {
            increment = myData.volumeRange.current <= 5 ? 1 : myData.volumeRange.interval;
        } else {
            increment = myData.volumeRange.interval;
        }

        int nextProgress = (int)(myData.volumeRange.current + increment);
        if (nextProgress > myData.maxVolume) {
            nextProgress = myData.maxVolume;
        }
        showMessage(getString(R.string.main_player_remote_control) + " : " + nextProgress +"%");
        myData.volumeRange.current = nextProgress;
    }

    /**
     * Mirror of volumeUp. GOM_PLAYER steps by 1 at or below 5, so 5 becomes 4. Otherwise it steps
     * by interval and floors at 0: 3 minus 5 gives 0. The estimate is written back until a
     * "volume" response replaces it.
     */
    private void volumeDown() {
        Command downCmd = new Command("volume", targetApp);
        downCmd.putParam("action", "down");
        ConnectionManager.getInstance().sendRequest(downCmd);

        ContentState myData = ConnectionManager.getInstance().getData(targetApp);
        if (!myData.getLoaded() || myData.volumeRange == null) {
            return;
        }

        float decrement = 0;
        if (targetApp == PlayerType.GOM_PLAYER) {
            decrement = myData.volumeRange.current <= 5 ? 1 : myData.volumeRange.interval;
        } else {
            decrement = myData.volumeRange.interval;
        }

        int nextProgress = (int)(myData.volumeRange.current - decrement);
        if (nextProgress < 0) {
            nextProgress = 0;
        }
        showMessage(getString(R.string.main_player_remote_control) + " : " + nextProgress +"%");
        myData.volumeRange.current = nextProgress;

    }

    /**
     * Only "all", "off" and "song" change the icon. Empty or other values leave it as it was.
     */
    private void updateRepeat(String repeat) {
        if (StringUtils.isEmpty(repeat)) {
            return;
        }

        if (repeat.equals("all")) {
            btnRepeat.setImageResource(R.drawable.ic_player_repeat_all_details);
        } else if (repeat.equals("off")) {
            btnRepeat.setImageResource(R.drawable.ic_player_repeat_details);
        } else if (repeat.equals("song")) {
            btnRepeat.setImageResource(R.drawable.ic_player_repeat_one_details);
        }
    }

    /**
     * Only "on" and "off" change the shuffle icon. Anything else leaves it unchanged.
     */
    private void updateShuffle(String random) {
        if (StringUtils.isEmpty(random)) {
            return;
        }

        if (random.equals("on")) {
            btnShuffle.setImageResource(R.drawable.ic_player_shuffle_on_details);
        } else if (random.equals("off")) {
            btnShuffle.setImageResource(R.drawable.ic_player_shuffle_details);
        }

    }

    /**
     * Connection lifecycle events need no UI change here. Player state and responses drive
     * everything.
     */
    @Override public void onConnected() { /* Do nothing */ }

    @Override public void onConnectFailed(AbstractConnection.ConnectError error) { /* Do nothing */ }

    @Override public void onDisconnected(boolean byUser) { /* Do nothing */ }

    /**
     * Called with new settings. GOM_AUDIO refreshes repeat and shuffle icons only when the data is
     * an ImageContentState. Content that is not loaded closes the section panel.
     */
    @Override public void onAppSettingsUpdated(ContentState data) {
        if (!isAdded()) {
            return;
        }

        if (targetApp == PlayerType.GOM_AUDIO && data instanceof ImageContentState) {
            ImageContentState cData = (ImageContentState) data;
            updateRepeat(cData.repeatMode);
            updateShuffle(cData.shuffleMode);
        }
        if (!data.getLoaded()) {
            hideSectionRepeatPanel();
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnForward:
                fastForward();
                break;
            case R.id.btnBackward:
                fastRewind();
                break;
            case R.id.btnPlay:
                // "play" is always sent. The message depends on the state before the press: PLAY
                // shows one message, PAUSE or STOP shows another, and nothing shows without a
                // state or a playable item.
                ConnectionManager.getInstance().sendRequest(new Command("play", targetApp));
                if (currentState != null && hasPlayItem()) {
                    if (currentState.playState == PlaybackCommand.PLAY) {
                        showMessage(getString(R.string.common_play_message_play));
                    } else if (currentState.playState == PlaybackCommand.PAUSE || currentState.playState == PlaybackCommand.STOP) {
                        showMessage(getString(R.string.common_play_message_pause));
                    }
                }
                break;
            case R.id.btnStop:
                ConnectionManager.getInstance().sendRequest(new Command("stop", targetApp));
                // The stop message only shows when something was playing or paused.
                if (isPlaying()) {
                    showMessage(getString(R.string.common_play_message_stop));
                }
                break;
            case R.id.btnShuffle:
                // Shuffle and repeat only send the command. Their icons change when the matching
                // response reaches onResponse.
                ConnectionManager.getInstance().sendRequest(new Command("shuffle", targetApp));
                break;
            case R.id.btnPrev:
                ConnectionManager.getInstance().sendRequest(new Command("prev", targetApp));
                break;
            case R.id.btnNext:
                ConnectionManager.getInstance().sendRequest(new Command("next", targetApp));
                break;
            case R.id.btnVolDn:
                volumeDown();
                break;
            case R.id.btnVolUp:
                volumeUp();
                break;
            case R.id.btnSectionRepeat:
                toggleSectionRepeatPanel();
                break;
            case R.id.btnSectionStartSet:
                setSectionStartTime();
                break;
            case R.id.btnSectionEndSet:
                setSectionEndTime();
                break;
            case R.id.btnRepeat:
                ConnectionManager.getInstance().sendRequest(new Command("repeat", targetApp));
                break;
        }
    }

    @Override public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btnForward:
                fastForward();
                break;
            case R.id.btnBackward:
                fastRewind();
                break;
            case R.id.btnVolDn:
                volumeDown();
                break;
            case R.id.btnVolUp:
                volumeUp();
                break;
        }

        // Returns false after acting, which in the OnLongClickListener contract reports the event
        // as not consumed.
        return false;
    }

    /**
     * Start-marker drags update the start adjuster's value. A user drag past the playback position
     * pulls progress up to the marker, since playback would otherwise sit before the section; the
     * bar needs a duration for this. The start is sent once, on release.
     */
    private SeekBar.OnSeekBarChangeListener startMarkerChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            startTimeAdjuster.setValue(progress);
            int startPosition = seekBar.getProgress();
            if (fromUser && startPosition < progress && seekBar.getMax() > 0) {
                seekBar.setProgress(progress);
                needPositionUpdate = true;
            }

        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
            isSectionMarkerTracking = true;
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
            GRSeekBar gSeekBar = (GRSeekBar) seekBar;
            sendSectionRepeatStart(gSeekBar.getSectionStart());
            isSectionMarkerTracking = false;

            if (needPositionUpdate) {
                needPositionUpdate = false;
                // Example: dropping at 500 sets prevPosition 499 and seekPosition 500. Updates
                // below 500 are skipped until the player arrives. A drop at 1 gives prevPosition
                // 0, which turns skipping off.
                prevPosition = seekBar.getProgress() - 1; // hold progress updates until the player reaches the new position
                seekPosition = seekBar.getProgress();
                sendSeek(seekPosition);
            }
        }
    };

    /**
     * End-marker drags update the end adjuster's value. A user drag below the playback position
     * pulls progress down to the marker. The end is sent on release.
     */
    private SeekBar.OnSeekBarChangeListener endMarkerChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            endTimeAdjuster.setValue(progress);
            int endPosition = seekBar.getProgress();
            if (fromUser && endPosition > progress) {
                seekBar.setProgress(progress);
                needPositionUpdate = true;
            }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
            isSectionMarkerTracking = true;
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
            GRSeekBar gSeekBar = (GRSeekBar) seekBar;
            sendSectionRepeatEnd(gSeekBar.getSectionEnd());
            isSectionMarkerTracking = false;

            if (needPositionUpdate) {
                needPositionUpdate = false;
                // Example: dropping at 300 sets prevPosition 301 and seekPosition 300. Reported
                // positions of 301 or more are skipped until the player jumps back below it.
                prevPosition = seekBar.getProgress() + 1; // hold progress updates until the player jumps back
                seekPosition = seekBar.getProgress();
                sendSeek(seekPosition);
            }
        }
    };

    /**
     * Only responses with a command for this fragment's player are handled. Unknown commands are
     * ignored.
     */
    @Override public void onResponse(RemoteResponse resp) {
        String action = resp.getCommand();

        if (StringUtils.isEmpty(action) || resp.getTargetApp() != targetApp) {
            return;
        }

        if ("repeat".equals(action)) {
            Object attr = resp.getParam("repeat");
            if (attr != null) {
                updateRepeat((String)attr);
            }
        } else if ("shuffle".equals(action)) {
            Object attr = resp.getParam("shuffle");
            if (attr != null) {
                updateShuffle((String)attr);
            }
        } else if ("abrepeat".equals(action)) {
            // The panel follows the shared isSectionRepeat flag. sendSectionRepeat* set that flag
            // locally, or other ConnectionManager code may update it.
            final ContentState myData = ConnectionManager.getInstance().getData(resp.getTargetApp());
            if (myData.isSectionRepeat) {
                showSectionRepeatPanel();
            } else {
                hideSectionRepeatPanel();
            }
        } else if ("run".equals(action)) {
            // A "run" response for unloaded content closes the section panel, as
            // onAppSettingsUpdated does.
            ContentState myData = ConnectionManager.getInstance().getData(resp.getTargetApp());
            if (!myData.getLoaded()) {
                hideSectionRepeatPanel();
            }
        } else if ("volume".equals(action)) {
            ContentState myData = ConnectionManager.getInstance().getData(targetApp);
            Object attr = resp.getParam("volume");
            if (attr != null && myData.volumeRange != null) {
                // Falls back to the current volume when the value does not parse. A mute value of
                // "on" is stored in isMuted.
                myData.volumeRange.current = StringUtils.toFloat((String)attr, myData.volumeRange.current);
            }
            attr = resp.getParam("mute");
            if (attr != null) {
                myData.isMuted = "on".equals((String)attr);
            }
        }
    }

    /**
     * Draws a pushed state. The txtTitle check skips updates that come before onCreateView. The
     * title falls back to the file name from the path. Max is set before progress so the position
     * fits the new duration.
     */
    @Override public void onPlayerStateUpdated(PlayerState data) {
        if (!isAdded()) {
            return;
        }

        if (txtTitle == null) {
            return;
        }

        String title = "";

        if (!StringUtils.isEmpty(data.title)) {
            title = data.title;
        }

        if (StringUtils.isEmpty(title) && !StringUtils.isEmpty(data.path)) {
            title = VersionUtils.getFileName(data.path);
        }

        txtTitle.setText(title);
        seekBar.setEnabled(true);
        seekBar.setMax(data.duration);
        if (startTimeAdjuster != null) {
            startTimeAdjuster.setEnabled(true);
            startTimeAdjuster.setMax(data.duration);
        }

        if (endTimeAdjuster != null) {
            endTimeAdjuster.setEnabled(true);
            endTimeAdjuster.setMax(data.duration);
        }

        if (data.playState != null) {
            switch (data.playState) {
                case PAUSE:
                    btnPlay.setImageResource(R.drawable.ic_playercontrol_play_details);
                    break;
                case PLAY:
                    btnPlay.setImageResource(R.drawable.ic_playercontrol_pause_details);
                    break;
                case STOP:
                case CLOSE:
                    // Stop and close drop any pending seek, so the next reported position always
                    // applies.
                    seekPosition = -1;
                    btnPlay.setImageResource(R.drawable.ic_playercontrol_play_details);
                    break;
            }
        } else {
            btnPlay.setImageResource(R.drawable.ic_playercontrol_play_details);
        }

        // Stale-position filter. Example: the bar shows 100, so prevPosition is 100, and the user
        // seeks to 300. A report of 120 is skipped as 120 < 300, and a report of 301 is drawn and
        // clears seekPosition. With either value at zero or below, every report is drawn.
        if (!isSectionMarkerTracking) {
            boolean ignoreSeek = false;

            if (seekPosition > 0 && prevPosition > 0) {
                if (seekPosition > prevPosition) {
                    ignoreSeek = data.position < seekPosition;
                } else if (seekPosition < prevPosition) {
                    ignoreSeek = data.position >= prevPosition;
                }
            }

            if (!ignoreSeek) {
                seekPosition = -1;
                seekBar.setProgress(data.position);
            }
        }

        // Stored last, so state only replaces currentState after it has been drawn.
        currentState = data;
    }

    /**
     * Shared by user drags and programmatic progress changes. Non-user changes only record
     * prevPosition. User changes send a seek for every step, so one drag sends many "setpos"
     * commands.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String time = VersionUtils.formatTime(progress);
        if (fromUser) {
            ContentState myData = ConnectionManager.getInstance().getData(targetApp);
            // In section mode with an active section, user seeks are clamped into the markers.
            // Example: section 100 to 300 turns a drag to 50 into 100 and a drag to 350 into 300.
            if (isSectionRepeatMode && myData.isSectionRepeat) {
                int section_s = this.seekBar.getSectionStart();
                int section_e = this.seekBar.getSectionEnd();
                if (progress < section_s) {
                    progress = section_s;
                } else if (progress > section_e) {
                    progress = section_e;
                }
                seekBar.setProgress(progress);
            }

            txtPos.setText(time);
            popupTimeText.setText(time);
            // A seek is only tracked once a programmatic position has been recorded. Otherwise
            // seekPosition stays -1 and nothing is skipped.
            if (prevPosition > 0) {
                seekPosition = progress;
            } else {
                seekPosition = -1;
            }

            // Seek command
            sendSeek(progress);
            showTimePopup(seekBar);

            // GOM_PLAYER shows seek feedback only when seekType and a positive seekValue are
            // known. Other players show it only while playing. Both need a positive max for the
            // percent.
            if (targetApp == PlayerType.GOM_PLAYER) {
                if (myData.seekType != null && myData.seekValue > 0 && seekBar.getMax() > 0) {
                    int percent = (int) ((float) progress / seekBar.getMax() * 100.0f);
                    String message;

                    if ("keyframe".equals(myData.seekType)) {
                        message = getString(R.string.common_frame) + " / " + getString(R.string.common_key_frame);
                    } else {
                        message = getString(R.string.common_frame);
                    }

                    showMessage(message + "\n" + time + ":(" + percent + "%)");
                }
            } else {
                if (isPlaying()) {
                    if (seekBar.getMax() > 0) {
                        int percent = (int) ((float) progress / seekBar.getMax() * 100.0f);

                        showMessage(getString(R.string.common_frame) + "\n" + time + ":(" + percent + "%)");
                    }
                }
            }
        } else {
            prevPosition = progress;
        }

        // Position and duration texts refresh on every change, user or not.
        txtDuration.setText(VersionUtils.formatTime(seekBar.getMax()));
        txtPos.setText(time);
    }

    /**
     * Positions are sent as decimal strings in the "pos" parameter, in the same units as the seek
     * bar.
     */
    private void sendSeek(int position) {
        Command cmd = new Command("setpos", targetApp);
        cmd.putParam("pos", String.valueOf(position));
        ConnectionManager.getInstance().sendRequest(cmd);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        showTimePopup(seekBar);
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        // The popup only follows active touch drags. Releasing the bar dismisses it.
        if (timePopup.isShowing()) {
            timePopup.dismiss();
        }
    }

    /**
     * Puts the time popup above the thumb, centred on it, and clamps it to x 0 near the left edge.
     * Example: usable width 1000, max 200 and progress 50 give 250. Adding padding 16 gives 266,
     * and a popup 100 wide gives 216.
     */
    private void showTimePopup(SeekBar seekBar) {
        if (seekBar.getMax() <= 0) {
            return;
        }

        int width = seekBar.getMeasuredWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        int max = seekBar.getMax();
        int progress = seekBar.getProgress();
        float x = max > 0 ? (width * ((float)progress/max)) : 0;
        // base는 좌측 패딩, 뒤의 값은 popup의 반폭
        x += seekBar.getPaddingLeft();
        x = ( x < (timePopup.getContentView().getMeasuredWidth()/2) ) ? 0 : x - timePopup.getContentView().getMeasuredWidth()/2;

        int[] location = new int[2];
        seekBar.getLocationOnScreen(location);
        // The popup sits one bar height above the bar's top on screen.
        int py = location[1] - seekBar.getHeight();

        if (!timePopup.isShowing()) {

            timePopup.showAtLocation(seekBar, Gravity.TOP | Gravity.START, (int)x, py);
        } else {
            // Width and height of -1 keep the popup's current size and move it only.
            timePopup.update((int)x, py, -1, -1);
        }
    }

    /**
     * The adjuster shows its value as formatted time, not a plain number.
     */
    @Override public void onValueChanged(SpeedAdjuster adjuster, float value) {
        adjuster.setFormat(VersionUtils.formatTime((int)value));
    }

    /**
     * The value is truncated to an int and becomes the start or end marker, then it is sent to the
     * player. Any adjuster other than startTimeAdjuster is treated as the end.
     */
    @Override
    public void onValueActionMinus(SpeedAdjuster adjuster) {
        int position = (int)adjuster.getValue();
        if (adjuster == startTimeAdjuster) {
            seekBar.setSectionStart(position);
            sendSectionRepeatStart(position);
        } else {
            seekBar.setSectionEnd(position);
            sendSectionRepeatEnd(position);
        }
    }

    /**
     * Same handling as onValueActionMinus: the adjuster's value now becomes the matching marker
     * and is sent.
     */
    @Override
    public void onValueActionPlus(SpeedAdjuster adjuster) {
        int position = (int)adjuster.getValue();
        if (adjuster == startTimeAdjuster) {
            seekBar.setSectionStart(position);
            sendSectionRepeatStart(position);
        } else {
            seekBar.setSectionEnd(position);
            sendSectionRepeatEnd(position);
        }
    }

    /**
     * Factory that stores the player key as an argument. onCreate reads it back, and the system
     * keeps it when it recreates the fragment.
     */
    public static PlayerControlFragment create(PlayerType targetApp) {
        PlayerControlFragment fragment = new PlayerControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET_APP, targetApp.getKey());
        fragment.setArguments(args);
        return fragment;
    }
}
