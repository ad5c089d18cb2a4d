/*
 * Drives the video control screen against a PC run inside the test, and checks both directions.
 * Clicks and touches must reach the PC as commands with the right parameters, and messages the PC
 * broadcasts must change the bar, the A-B panel, dialogs and the saved restore data. Each test
 * waits on the screen's shared ContentState or on view state, because replies arrive
 * asynchronously. setUp registers a fake accelerometer before the screen opens and waits for the
 * PC's first state, and tearDown closes the shared connection and stops the PC.
 */
package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.pump;
import static com.fenmevik.remote.control.ControlTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenmevik.remote.R;
import com.fenmevik.remote.SettingsActivity;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.widget.GRSeekBar;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.stubs.PcStandIn;
import com.fenmevik.remote.stubs.PlayerControls;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The video player control screen against the PC stand-in: the transport bar and its A-B repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoControlScreenTest {
    private PcStandIn pc;
    private PcStandIn.Player video;
    private GomPlayerControlActivity activity;

    @Before
    public void setUp() throws Exception {
        pc = ControlTestSupport.startPc("1.6");
        video = pc.player(PcStandIn.VIDEO);
        // The sensor is added before the screen opens, so getDefaultSensor finds it when the
        // screen registers, and tilt later reaches the screen's listener.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Screen index 1 is also the restore index that lostConnectionSavesTheRestoreInfo expects.
        activity = ControlTestSupport.openScreen(pc, GomPlayerControlActivity.class, 1);
        // A volume range only exists once the PC's state has arrived, so tests start with a filled
        // ContentState.
        pump(() -> data().volumeRange != null);
    }

    @After
    public void tearDown() {
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    private ContentState data() {
        return ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int playIcon() {
        // Compares the button's drawable by the resource id it was made from, since drawables
        // themselves are not comparable.
        return shadowOf(((ImageButton) view(R.id.btnPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void transportButtonsReachThePcAndItsRepliesShowOnTheBar() {
        SeekBar seekBar = view(R.id.seekBar);

        view(R.id.btnPlay).performClick();
        awaitCommand(pc, "play", 1);
        // the layout already starts with the play icon: wait until the PC's reply is shown
        pump(() -> playIcon() == R.drawable.ic_playercontrol_play_details && seekBar.getMax() == 600);
        assertEquals("sample", ((TextView) view(R.id.txtTitle)).getText().toString());
        assertEquals(600, seekBar.getMax());

        view(R.id.btnPlay).performClick();
        pump(() -> playIcon() == R.drawable.ic_playercontrol_pause_details);

        tap(view(R.id.btnForward));
        awaitCommand(pc, "ff", 1);
        // Fast forward moves the PC's position, and the bar must match it and be past 0.
        pump(() -> seekBar.getProgress() == video.pos && video.pos > 0);

        // Calls the listener directly with fromUser true, as a user drag would, so the screen
        // sends setpos with 300.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        assertEquals("300", param(awaitCommand(pc, "setpos", 1), "pos"));
        pump(() -> seekBar.getProgress() == 300);

        tap(view(R.id.btnBackward));
        awaitCommand(pc, "rew", 1);
        // From 300, one rewind step at the PC lands on 290.
        pump(() -> seekBar.getProgress() == 290);

        view(R.id.btnNext).performClick();
        awaitCommand(pc, "next", 1);
        pump(() -> seekBar.getProgress() == 0);
        view(R.id.btnPrev).performClick();
        awaitCommand(pc, "prev", 1);
        view(R.id.btnStop).performClick();
        awaitCommand(pc, "stop", 1);
        assertEquals("stop", video.playstate);

        tap(view(R.id.btnVolUp));
        assertEquals("up", param(awaitCommand(pc, "volume", 1), "action"));
        // The volume starts at 50 and moves in steps of 5, so one step up gives 55, and one step
        // down later gives 50 again.
        pump(() -> data().volumeRange.current == 55);
        assertTrue(((TextView) view(R.id.txtOverlayMessage)).getText().toString().endsWith(": 55%"));
        tap(view(R.id.btnVolDn));
        assertEquals("down", param(awaitCommand(pc, "volume", 2), "action"));
        pump(() -> pc.controls.of(PcStandIn.VIDEO).volume == 50 && data().volumeRange.current == 50);

        // held: repeats until released
        View volUp = view(R.id.btnVolUp);
        long t = SystemClock.uptimeMillis();
        volUp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Two volume commands were sent earlier, so a fourth shows that holding the button
        // repeated at least twice: 50 plus 2 times 5 gives the 60 checked below.
        awaitCommand(pc, "volume", 4);
        volUp.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(pc.controls.of(PcStandIn.VIDEO).volume >= 60);
    }

    @Test
    public void abRepeatSetsMarksAtThePcAndFollowsItsReply() {
        View panel = view(R.id.pnlPlayRepeat);
        view(R.id.btnSectionRepeat).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        video.pos = 120;
        // Setting the position and broadcasting it makes the bar show 120, which the A mark then
        // takes.
        pc.broadcast(pc.stateMessage(video));
        pump(() -> bar().getProgress() == 120);
        view(R.id.btnSectionStartSet).performClick();
        JsonObject seta = awaitCommand(pc, "abrepeat", 1);
        assertEquals("seta", param(seta, "action"));
        assertEquals("120", param(seta, "pos"));
        // Only A is sent, but the reply has B at 600, the clip's end.
        pump(() -> data().isSectionRepeat && data().sectionStart == 120 && data().sectionEnd == 600);

        // fine adjust of A by one second
        tap(view(R.id.pnlTimeAdjustLeft).findViewById(R.id.btn_plus));
        assertEquals("121", param(awaitCommand(pc, "abrepeat", 2), "pos"));
        // Checked without waiting, so the bar shows the new A as soon as the plus button is
        // tapped.
        assertEquals(121, bar().getSectionStart());

        video.pos = 300;
        pc.broadcast(pc.stateMessage(video));
        pump(() -> bar().getProgress() == 300);
        view(R.id.btnSectionEndSet).performClick();
        assertEquals("setb", param(awaitCommand(pc, "abrepeat", 3), "action"));
        pump(() -> data().sectionEnd == 300);
        // The PC's own B is checked as well as the phone's, so both sides agree at 300.
        assertEquals(300, pc.controls.of(PcStandIn.VIDEO).b);

        view(R.id.btnSectionRepeat).performClick();
        assertEquals("cancel", param(awaitCommand(pc, "abrepeat", 4), "action"));
        pump(() -> !data().isSectionRepeat);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void abRepeatPanelFollowsTheStateThePcReports() {
        View panel = view(R.id.pnlPlayRepeat);
        PlayerControls.Settings st = pc.controls.of(PcStandIn.VIDEO);
        st.ab = true;
        st.a = 30;
        st.b = 90;
        // The PC reports the A-B state unasked, and the panel and bar marks must follow it.
        pc.broadcast(abrepeat(st));
        pump(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(30, bar().getSectionStart());
        assertEquals(90, bar().getSectionEnd());

        st.ab = false;
        pc.broadcast(abrepeat(st));
        pump(() -> panel.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.pnlPlayControl).getVisibility());
    }

    @Test
    public void aTouchAtTheLeftOfTheBarSeeksWhileNoSectionIsShown() {
        video.pos = 300;
        pc.broadcast(pc.stateMessage(video));
        pump(() -> bar().getProgress() == 300 && bar().getWidth() > 0);
        // One pixel right of the bar's padding is next to position 0. With no section shown the
        // touch seeks, so the sent position is near the start of the 600-second clip.
        float x = bar().getPaddingLeft() + 1;
        long t = SystemClock.uptimeMillis();
        bar().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
        assertTrue(Integer.parseInt(param(awaitCommand(pc, "setpos", 1), "pos")) < 10);
    }

    @Test
    public void abAdjusterOnAOneSecondClipStepsBackAfterReachingTheEnd() {
        // With a 1-second clip, A can only be 0 or 1. Minus then plus must send 1 and leave minus
        // enabled.
        video.duration = 1;
        pc.broadcast(pc.stateMessage(video));
        pump(() -> bar().getMax() == 1);
        view(R.id.btnSectionRepeat).performClick();
        View left = view(R.id.pnlTimeAdjustLeft);
        tap(left.findViewById(R.id.btn_minus));
        awaitCommand(pc, "abrepeat", 1);
        tap(left.findViewById(R.id.btn_plus));
        assertEquals("1", param(awaitCommand(pc, "abrepeat", 2), "pos"));
        assertTrue(left.findViewById(R.id.btn_minus).isEnabled());
    }

    private JsonObject abrepeat(PlayerControls.Settings st) {
        JsonObject o = PcStandIn.message("abrepeat", PcStandIn.VIDEO);
        // The PC's message sends the on and off state and both marks as strings.
        PcStandIn.param(o, "abrepeat", st.ab ? "on" : "off");
        PcStandIn.param(o, "a", String.valueOf(st.a));
        PcStandIn.param(o, "b", String.valueOf(st.b));
        return o;
    }

    private GRSeekBar bar() {
        return view(R.id.seekBar);
    }

    private SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private void tilt(float z) {
        Sensor acc = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sends one reading whose z value the screen's listener uses to tell face down (negative)
        // from face up.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, z}).build());
    }

    @Test
    public void turningThePhoneFaceDownPlaysOnlyWithTheTiltSettingOn() {
        AppSettings.getInstance().setUseOverTurnControl(false);
        // With the setting off, face down and then face up send nothing.
        tilt(-11);
        tilt(11);
        AppSettings.getInstance().setUseOverTurnControl(true);
        tilt(-11);
        awaitCommand(pc, "play", 1);
        // A second face-down reading while still face down must not play again.
        tilt(-11);
        view(R.id.btnStop).performClick();
        // Waiting for the later stop gives any play from the second reading time to reach the PC
        // before the count.
        awaitCommand(pc, "stop", 1);
        // face down once with the setting off sent nothing; lying still face down plays once
        assertEquals(1, pc.count("play"));
    }

    @Test
    public void launchButtonRunsThePlayerWithProgressAndVersionAlert() {
        video.running = false;
        video.launchedver = "1.0";
        video.requiredver = "2.0";
        // The PC reports its player as not running with an old launched version, so the screen
        // shows it as not loaded.
        pc.broadcast(pc.runMessage(video));
        pump(() -> !data().getLoaded());
        View launch = activity.findViewById(R.id.btnLaunchApp);
        assertTrue(!launch.isSelected());

        launch.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Pending transactions are run first, so the progress dialog shown by the click can be
        // found by its tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ControlActivity.ProgressDialog") != null);
        awaitCommand(pc, "run", 1);
        pump(() -> data().getLoaded() && launch.isSelected());
        // The progress dialog counts as gone either when no fragment has that tag or when the
        // fragment is no longer added.
        pump(() -> activity.getSupportFragmentManager().findFragmentByTag("ControlActivity.ProgressDialog") == null
                || !((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ControlActivity.ProgressDialog")).isAdded());
        pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_message);
        // The version alert names the required version 2.0 sent by the PC.
        assertTrue(message.getText().toString().contains("2.0"));
    }

    private DialogFragment dialog(String tag) {
        // Running pending transactions makes a dialog shown just before findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void titleSwitchesToTheAudioScreenAndSettingsOpenTheSettingsScreen() {
        activity.findViewById(R.id.btnSetting).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.ab_title).performClick();
        ListView apps = dialog("ControlActivity.SelectAppDialog").getView().findViewById(R.id.listview);
        // Item 1 of the app list is the audio player, so its screen starts and this one finishes.
        apps.performItemClick(null, 1, 1);
        assertEquals(GomAudioControlActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksThenClosesTheConnection() {
        activity.onBackPressed();
        // button1 is the positive button. Confirming closes the connection, so the manager no
        // longer has a PC item.
        dialog("ControlActivity.AlertCloseDialog").getView().findViewById(android.R.id.button1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, ConnectionManager.getInstance().getPcItem());
    }

    @Test
    public void disconnectFromThePcClosesTheScreen() {
        pc.sendDisconnect();
        pump(() -> activity.isFinishing());
    }

    @Test
    public void lostConnectionSavesTheRestoreInfo() {
        PCItem item = ConnectionManager.getInstance().getPcItem();
        // Stopping the PC drops the connection without a disconnect message, and the screen saves
        // the PC's port, the player type and its screen index before finishing.
        pc.stop();
        pump(() -> activity.isFinishing());
        assertEquals(item.port, AppSettings.getInstance().getRestorePcItem().port);
        assertEquals(PlayerType.GOM_PLAYER, AppSettings.getInstance().getLastPlayerType());
        assertEquals(1, AppSettings.getInstance().getRestoreScreenIndex());
    }
}
