/*
 * Tests the video player's advanced tab end to end against a PcStandIn: each user action must send
 * a command the PC records, and the PC's replies or broadcasts must update the tab's buttons and
 * dialogs. setUp starts the PC, keeps its video player settings for direct checks, opens the
 * screen and waits until the PC's play-rate range is in ContentState, so the speed tests begin
 * from a known range. awaitCommand reads the n-th command of a type, counting from 1, and pump
 * runs the looper until a condition holds. tearDown closes the connection before stopping the PC.
 */
package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.pump;
import static com.fenmevik.remote.control.ControlTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.widget.TabMenuBar;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.stubs.PcStandIn;
import com.fenmevik.remote.stubs.PlayerControls;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;

/**
 * The video player's advanced tab against the PC stand-in: player commands with their button
 * states, the snapshot flash, subtitles and playback speed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedTabTest {
    /**
     * A per-test folder holds the subtitle file the PC lists under its media root, and it is
     * removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PcStandIn pc;
    private PlayerControls.Settings settings;
    private GomPlayerControlActivity activity;

    @Before
    public void setUp() throws Exception {
        pc = ControlTestSupport.startPc("1.6");
        // These are the PC's own setting values for the video player, read to see what a command
        // changed on the PC side.
        settings = pc.controls.of(PcStandIn.VIDEO);
        activity = ControlTestSupport.openScreen(pc, GomPlayerControlActivity.class, 1);
        // playRateRange is set once the PC's setting info has arrived, and later speed steps start
        // from that range.
        pump(() -> data().playRateRange != null);
    }

    @After
    public void tearDown() {
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    private ContentState data() {
        return ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
    }

    private View dialogView(String tag) {
        // Runs pending commits so the dialog just requested exists before the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The fragment's view holds the dialog content, so ids inside the dialog are found from
        // it.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playerCommandsReachThePcAndItsStateSetsTheButtons() {
        View mute = activity.findViewById(R.id.mute);
        View fullscreen = activity.findViewById(R.id.fullscreen);
        View minimized = activity.findViewById(R.id.minimized);

        mute.performClick();
        awaitCommand(pc, "mute", 1);
        // A click alone does not select the button; it turns selected only after the PC's state
        // reply, so each check waits for it.
        pump(() -> mute.isSelected());
        fullscreen.performClick();
        awaitCommand(pc, "fullscreen", 1);
        pump(() -> fullscreen.isSelected());
        minimized.performClick();
        awaitCommand(pc, "hide", 1);
        // After hide the PC's state reports the window minimized and no longer fullscreen, and
        // both buttons must follow.
        pump(() -> minimized.isSelected() && !fullscreen.isSelected());

        activity.findViewById(R.id.select_screen).performClick();
        activity.findViewById(R.id.aspect_ratio).performClick();
        awaitCommand(pc, "aspectratio", 1);
        // After one aspectratio command, the PC's monitor and aspect values both read 1.
        assertEquals(1, settings.monitor);
        assertEquals(1, settings.aspect);
    }

    @Test
    public void snapshotSendsCaptureAndFlashesWhenTheDownloadIsPrepared() {
        ViewGroup root = activity.findViewById(R.id.group_root);
        // Counts views added to the root, where the flash appears once the PC prepares the
        // download.
        final int[] added = {0};
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) {
                added[0]++;
            }

            @Override public void onChildViewRemoved(View parent, View child) {
            }
        });
        activity.findViewById(R.id.capture).performClick();
        // The capture command must carry a fileuid made only of digits.
        assertTrue(param(awaitCommand(pc, "capture", 1), "fileuid").matches("\\d+"));
        // Exactly one child is added: the flash and nothing else.
        pump(() -> added[0] == 1);
    }

    @Test
    public void snapshotFlashGoesAwayWhenTheTabChangesDuringIt() {
        ViewGroup root = activity.findViewById(R.id.group_root);
        final View[] flash = {null};
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) {
                flash[0] = child;
            }

            @Override public void onChildViewRemoved(View parent, View child) {
            }
        });
        // frames (and so the 100 ms fade) run only as the clock moves
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.capture).performClick();
        // The wait is only for the flash to be added, and with frames paused it stays on screen.
        pump(() -> flash[0] != null);
        ((TabMenuBar) activity.findViewById(R.id.pnlMenu)).getChildAt(0).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // 20 steps of 20 ms move the clock 400 ms, past the 100 ms fade, so any removal set off by
        // the tab change has run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The flash must be detached from the root once the tab changed.
        assertNull(flash[0].getParent());
    }

    @Test
    public void subtitleOptionsShowThePcValuesAndSendChanges() throws Exception {
        activity.findViewById(R.id.select_subtitle).performClick();
        View options = dialogView("GomPlayerAdvancedControlFragment.SubTitleOptionsDialog");
        // Opening the options asks the PC for its caption info, and the controls stay disabled
        // until the reply arrives.
        awaitCommand(pc, "captioninfo", 1);
        CheckBox show = options.findViewById(R.id.chk_subtitle_visibility);
        pump(() -> show.isEnabled() && options.findViewById(R.id.btn_subtitle_lang).isEnabled());
        assertTrue(show.isChecked());
        assertEquals("20", text(options, R.id.txt_subtitle_size_value));
        assertEquals("0.0", text(options, R.id.txt_subtitle_sync_value));
        assertEquals("Auto", text(options, R.id.txt_subtitle_lang_value));

        show.performClick();
        // Unchecking the visibility box sends a hide action.
        assertEquals("hide", param(awaitCommand(pc, "caption", 1), "action"));

        options.findViewById(R.id.btn_subtitle_lang).performClick();
        ListView langs = dialogView("SubtitleOptionsDialogFragment.SubtitleLang").findViewById(R.id.listview);
        langs.performItemClick(null, 1, 1);
        // Item 1 of the language list is English, and the options row shows it as soon as the
        // command is sent.
        assertEquals("1033", param(awaitCommand(pc, "setcaptionlang", 1), "lcid"));
        assertEquals("English", text(options, R.id.txt_subtitle_lang_value));

        options.findViewById(R.id.btn_subtitle_size).performClick();
        View size = dialogView("SubtitleOptionsDialogFragment.SubtitleSIze");
        View plus = size.findViewById(R.id.btn_subtitle_value_adjuster).findViewById(R.id.btn_plus);
        pump(() -> plus.isEnabled());
        tap(plus);
        // in "char" mode plus means fewer characters per line
        assertEquals("down", param(awaitCommand(pc, "captionsize", 1), "action"));
        // One plus press takes the size from 20 to 19 in both the stepper and the options row once
        // the PC answers.
        pump(() -> "19".equals(text(size, R.id.txt_value)) && "19".equals(text(options, R.id.txt_subtitle_size_value)));
        size.findViewById(android.R.id.button2).performClick();
        // The negative button sends default as the second captionsize command, and the row returns
        // to 20.
        assertEquals("default", param(awaitCommand(pc, "captionsize", 2), "action"));
        pump(() -> "20".equals(text(options, R.id.txt_subtitle_size_value)));

        options.findViewById(R.id.btn_subtitle_sync).performClick();
        View sync = dialogView("SubtitleOptionsDialogFragment.SubtitleSync");
        View later = sync.findViewById(R.id.btn_subtitle_value_adjuster).findViewById(R.id.btn_plus);
        pump(() -> later.isEnabled());
        tap(later);
        // Plus on the sync stepper sends ff, and the PC's reply moves the sync from 0.0 to 0.5.
        assertEquals("ff", param(awaitCommand(pc, "captionsync", 1), "action"));
        pump(() -> "0.5".equals(text(options, R.id.txt_subtitle_sync_value)));

        // The PC lists files from mediaRoot, so one .srt file is created there for the open dialog
        // to show.
        File movies = folder.newFolder("movies");
        new File(movies, "film.srt").createNewFile();
        pc.content.mediaRoot = movies;
        options.findViewById(R.id.btn_subtitle_open).performClick();
        RecyclerView files = dialogView("SubtitleOptionsDialogFragment.SubtitleOpen").findViewById(R.id.id_list);
        // Rows appear as the PC answers each folder request: first the Videos entry, then the file
        // inside it.
        pump(() -> row(files, "Videos") != null);
        row(files, "Videos").performClick();
        pump(() -> row(files, "film.srt") != null);
        row(files, "film.srt").performClick();
        // Only the end of the path is checked, because the temp folder's absolute path varies.
        assertTrue(param(awaitCommand(pc, "setcaption", 1), "ppath").endsWith("film.srt"));
        // closing the file dialog asks for the subtitle info again
        awaitCommand(pc, "captioninfo", 2);
    }

    /** The row of list whose text contains name, or null. */
    private static View row(RecyclerView list, String name) {
        // RecyclerView creates row views only after measure and layout; a fixed 480×800 size lays
        // the list out without an attached window, and rows below that height are not searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is expected to hold a file_name TextView.
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void speedDialogSetsThePlayRateAndResets() {
        activity.findViewById(R.id.rate).performClick();
        View speed = dialogView("AdvancedControlFragment.SpeedDialog");
        // The stepper starts at the PC's rate of 1.0.
        assertEquals("1.0", text(speed, R.id.txt_value));
        tap(speed.findViewById(R.id.btn_plus));
        // One plus step goes from 1.0 to 1.2.
        assertEquals("1.2", param(awaitCommand(pc, "setplayrate", 1), "playrate"));
        // The dialog text is checked only after the PC's reply has updated ContentState.
        pump(() -> data().playRateRange.current == 1.2f);
        assertEquals("1.2", text(speed, R.id.txt_value));
        // the steps stop at the top of the PC's range (0.25-4.0)
        for (int i = 0; i < 3; i++) tap(speed.findViewById(R.id.btn_plus));
        // The fourth setplayrate is 4.0, and once there plus is disabled.
        assertEquals("4.0", param(awaitCommand(pc, "setplayrate", 4), "playrate"));
        assertFalse(speed.findViewById(R.id.btn_plus).isEnabled());

        // The negative button resets to 1.0 as the fifth command, and both the PC settings and
        // ContentState follow it.
        speed.findViewById(android.R.id.button2).performClick();
        assertEquals("1.0", param(awaitCommand(pc, "setplayrate", 5), "playrate"));
        pump(() -> settings.playrate == 1.0f && data().playRateRange.current == 1.0f);
    }

    @Test
    public void aCancelledPressOnTheSpeedStepperIsNoClick() {
        activity.findViewById(R.id.rate).performClick();
        View plus = dialogView("AdvancedControlFragment.SpeedDialog").findViewById(R.id.btn_plus);
        // a scrolling parent takes over the drag: the press ends in a cancel
        long t = SystemClock.uptimeMillis();
        // DOWN then CANCEL with no UP must not count as a click, so the later tap is the only step
        // and the first setplayrate carries 1.2.
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        tap(plus);
        assertEquals("1.2", param(awaitCommand(pc, "setplayrate", 1), "playrate"));
    }

    @Test
    public void plusAboveTheLastSpeedStepGoesToTheTopStep() {
        // the PC plays at 8x, above the phone's steps (0.25-4.0)
        settings.rateMax = 16;
        settings.playrate = 8;
        // Pushes new setting info to the app without a request, as if the rate had been changed on
        // the PC.
        pc.broadcast(pc.controls.settingInfo(pc.player(PcStandIn.VIDEO), settings));
        pump(() -> data().playRateRange.current == 8f);
        // the tab reads the PC's range when it is shown again
        TabMenuBar tabs = activity.findViewById(R.id.pnlMenu);
        // Switching away and back shows the tab again, so it reads the new range.
        tabs.getChildAt(0).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        tabs.getChildAt(1).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.rate).performClick();
        tap(dialogView("AdvancedControlFragment.SpeedDialog").findViewById(R.id.btn_plus));
        // From 8, above every step, plus goes to the top step 4.0.
        assertEquals("4.0", param(awaitCommand(pc, "setplayrate", 1), "playrate"));
    }

    @Test
    public void anEmptySubtitleSyncReplyShowsZero() {
        activity.findViewById(R.id.select_subtitle).performClick();
        View options = dialogView("GomPlayerAdvancedControlFragment.SubTitleOptionsDialog");
        pump(() -> options.findViewById(R.id.btn_subtitle_sync).isEnabled());
        options.findViewById(R.id.btn_subtitle_sync).performClick();
        View sync = dialogView("SubtitleOptionsDialogFragment.SubtitleSync");
        View later = sync.findViewById(R.id.btn_subtitle_value_adjuster).findViewById(R.id.btn_plus);
        pump(() -> later.isEnabled());
        tap(later);
        pump(() -> "0.5".equals(text(options, R.id.txt_subtitle_sync_value)) && "0.5".equals(text(sync, R.id.txt_value)));
        // A captionsync message with an empty sync value; the options row and the open stepper
        // must both read it as 0.0.
        JsonObject empty = PcStandIn.message("captionsync", PcStandIn.VIDEO);
        PcStandIn.param(empty, "sync", "");
        pc.broadcast(empty);
        pump(() -> "0.0".equals(text(options, R.id.txt_subtitle_sync_value)) && "0.0".equals(text(sync, R.id.txt_value)));
    }

    @Test
    public void speedFallsBackToItsOwnRangeWhenThePcGaveNone() {
        TabMenuBar tabs = activity.findViewById(R.id.pnlMenu);
        tabs.getChildAt(0).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Cleared while the tab is away, so the tab shown again finds no range from the PC.
        data().playRateRange = null;
        tabs.getChildAt(1).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        activity.findViewById(R.id.rate).performClick();
        View speed = dialogView("AdvancedControlFragment.SpeedDialog");
        // Switches the stepper to fine tuning before the single plus press checked below.
        speed.findViewById(R.id.id_radio_finetuning).performClick();
        tap(speed.findViewById(R.id.btn_plus));
        // the fallback's step is 0.1 (the stand-in's own range steps by 0.05)
        assertEquals("1.1", param(awaitCommand(pc, "setplayrate", 1), "playrate"));
    }
}
