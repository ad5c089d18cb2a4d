/*
 * Drives the video-player control screen. Layout buttons send a single named command for
 * GomApp.GOM_PLAYER, request a snapshot, or open the speed or subtitle dialogs, and onResult
 * copies three stored flags onto the mute, fullscreen and minimize buttons. While its view exists,
 * the fragment is registered with the session as a socket listener. When a binary of snapshot type
 * is added, it plays a short fade-out flash over the activity's container. takeSnapshot and the
 * flash are linked only through the session: the first sends a capture command, and the second
 * reacts to any snapshot binary that is reported.
 */
package com.fenmevik.remote.control;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.PresetValues;
import com.fenmevik.remote.common.SubtitleSettingsFragment;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.MediaInfo;
import com.fenmevik.remote.data.SliderRange;
import com.fenmevik.remote.data.SnapshotType;
import com.fenmevik.remote.data.VideoInfo;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;
import com.fenmevik.remote.net.command.SocketConnection;
import com.fenmevik.remote.net.download.BinaryDownloader;

public class GomPlayerControlFragment extends AdvancedControlFragment implements View.OnClickListener, SocketConnection.SocketListener {

    private View muteButton;
    private View fullscreenButton;
    private View minimizeButton;

    public static GomPlayerControlFragment newInstance() {
        return new GomPlayerControlFragment();
    }

    @Override
    protected GomApp getAppType() {
        return GomApp.GOM_PLAYER;
    }

    /**
     * The flags are used as they stand: busy marks mute, hasMore marks fullscreen and loading
     * marks minimize. The buttons are null before onCreateView, and results that reach a detached
     * fragment are dropped.
     */
    @Override
    public void onResult(MediaInfo mediaInfo) {
        if (!isAdded()) {
            return;
        }
        if (muteButton != null) {
            muteButton.setSelected(mediaInfo.busy);
        }
        if (fullscreenButton != null) {
            fullscreenButton.setSelected(mediaInfo.hasMore);
        }
        if (minimizeButton != null) {
            minimizeButton.setSelected(mediaInfo.loading);
        }
    }

    /**
     * The flash view is removed even when the fragment is no longer added, as it lies on the
     * activity's container.
     */
    private class SnapshotFlashListener implements Animation.AnimationListener {

        ViewGroup container;
        View flashView;

        SnapshotFlashListener(ViewGroup container, View flashView) {
            this.container = container;
            this.flashView = flashView;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            container.removeView(flashView);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Only snapshot binaries trigger the flash; other types are ignored, and so are the start and
     * state-change callbacks below.
     */
    @Override
    public void onBinaryAdded(BinaryDownloader download) {
        if (download.getType() == SnapshotType.SNAPSHOT) {
            Logger.log("GomPlayerAdvancedControlFragment", "snapshot!");
            showSnapshotFlash();
        }
    }

    @Override
    public void onBinaryStateChanged(boolean isComplete, BinaryDownloader download) {
    }

    @Override
    public void onBinaryStarted(BinaryDownloader download) {
    }

    /**
     * A capture command is sent only while the stored state reports isLocked(); otherwise the tap
     * does nothing. The fileuid is the current time in milliseconds, written as a decimal string.
     */
    private void takeSnapshot() {
        MediaInfo mediaInfo = RemoteSession.getInstance().selectState(
                GomApp.GOM_PLAYER);
        if (mediaInfo.isLocked()) {
            String uuid = String.valueOf(System.currentTimeMillis());
            Command command = new Command("capture", GomApp.GOM_PLAYER);
            command.setExtra("fileuid", uuid);
            RemoteSession.getInstance().sendCommand(command);
        }
    }

    /**
     * The flash is a plain view tinted with the dimmed colour and added to the activity's
     * act_container. It fades from full to zero alpha over 100 ms, and SnapshotFlashListener
     * removes it when the animation ends, so each flash adds one view and later removes it. If
     * that container is not found, nothing is shown.
     */
    private void showSnapshotFlash() {
        ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.act_container);
        if (container == null) {
            return;
        }
        View flashView = new View(getContext());
        flashView.setBackgroundColor(ResourcesCompat
                .getColor(getResources(), R.color.dimmed, getContext().getTheme()));
        container.addView(flashView);

        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(100);
        anim.setAnimationListener(new SnapshotFlashListener(container, flashView));
        flashView.startAnimation(anim);
    }

    /**
     * The subtitle settings dialog is shown only if none with this tag is present, so repeated
     * taps or a restored dialog never produce a second copy.
     */
    public void showSubtitleOptions() {
        SubtitleSettingsFragment dialog = (SubtitleSettingsFragment) getFragmentManager()
                .findFragmentByTag("GomPlayerAdvancedControlFragment.SubTitleOptionsDialog");
        if (dialog == null) {
            dialog = SubtitleSettingsFragment.newInstance();
            dialog.show(getFragmentManager(),
                    "GomPlayerAdvancedControlFragment.SubTitleOptionsDialog");
        }
    }

    @Override
    public void onClick(View v) {
        // Mute, minimize and fullscreen only send commands here; the selected state of those
        // buttons is set by onResult alone.
        switch (v.getId()) {
            case R.id.btn_snapshot:
                takeSnapshot();
                break;
            case R.id.btn_change_monitor:
                RemoteSession.getInstance()
                        .sendCommand(new Command("changemonitor", getAppType()));
                break;
            case R.id.btn_speed:
                showSpeedDialog();
                break;
            case R.id.btn_mute:
                RemoteSession.getInstance().sendCommand(new Command("mute", getAppType()));
                break;
            case R.id.btn_minimize:
                RemoteSession.getInstance().sendCommand(new Command("hide", getAppType()));
                break;
            case R.id.btn_fullscreen:
                RemoteSession.getInstance().sendCommand(new Command("fullscreen", getAppType()));
                break;
            case R.id.btn_aspect_ratio:
                RemoteSession.getInstance().sendCommand(new Command("aspectratio", getAppType()));
                break;
            case R.id.btn_subtitle:
                showSubtitleOptions();
                break;
        }
    }

    /**
     * When the session reports no volume range, the default runs from 0.2 to 16 in steps of 0.1,
     * starting at 1. It is paired with the speed multiplier presets, where the audio screen uses
     * size steps.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MediaInfo videoInfo = RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
        if (videoInfo.volumeRange != null) {
            playerState = videoInfo.volumeRange;
        } else {
            playerState = new SliderRange();
            playerState.max = 16;
            playerState.min = 0.2f;
            playerState.interval = 0.1f;
            playerState.defaultValue = 1;
            playerState.current = 1;
        }
        speedValues = PresetValues.speedMultipliers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_control_player, container, false);

        View snapshotButton = rootView.findViewById(R.id.btn_snapshot);
        snapshotButton.setOnClickListener(this);
        View changeMonitorButton = rootView.findViewById(R.id.btn_change_monitor);
        changeMonitorButton.setOnClickListener(this);
        View aspectRatioButton = rootView.findViewById(R.id.btn_aspect_ratio);
        aspectRatioButton.setOnClickListener(this);
        View subtitleButton = rootView.findViewById(R.id.btn_subtitle);
        subtitleButton.setOnClickListener(this);
        View speedButton = rootView.findViewById(R.id.btn_speed);
        speedButton.setOnClickListener(this);

        muteButton = rootView.findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);
        fullscreenButton = rootView.findViewById(R.id.btn_fullscreen);
        fullscreenButton.setOnClickListener(this);
        minimizeButton = rootView.findViewById(R.id.btn_minimize);
        minimizeButton.setOnClickListener(this);

        // The cast assumes the stored GOM_PLAYER state is a VideoInfo.
        VideoInfo mediaInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
        onResult(mediaInfo);

        // A range the session reports after onCreate replaces the default chosen there.
        if (mediaInfo.volumeRange != null) {
            playerState = mediaInfo.volumeRange;
        }

        // The listener is added once for each created view and removed in onDestroyView, so the
        // session holds it only while a view exists.
        RemoteSession.getInstance().addSocketListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RemoteSession.getInstance().removeSocketListener(this);
    }
}
