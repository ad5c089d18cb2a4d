/*
 * Drives SettingsActivity against a PcStandIn reached over loopback UDP, after logging in through
 * ConnectionListActivity the way a user taps the PC row. connect resets the singletons, starts the
 * PC, points AppSettings at its UDP port and logs in before the settings screen is built, so every
 * test begins with a live connection. Dialogs are found by fragment tag after idling the main
 * looper, and choose and press idle again so the next dialog or send has been posted before the
 * test looks for it. Assertions read counts and state recorded by the PC object, polled with
 * waitFor because replies arrive on other threads.
 */
package com.fenmevik.remote;

import static com.fenmevik.remote.NetTestSupport.row;
import static com.fenmevik.remote.NetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.control.GomAudioControlActivity;
import com.fenmevik.remote.stubs.PcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings jobs on a connected PC (the PC stand-in): power off with countdown, PC timer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPcTest {
    private PcStandIn pc;
    private SettingsActivity activity;

    @Before
    public void connect() throws Exception {
        NetTestSupport.freshSingletons();
        NetTestSupport.loopbackNetwork();
        pc = new PcStandIn().start();
        pc.statePeriodMs = 0;
        // The port is only known after start(), and it must be set before connectFromList so the
        // search reaches this PC.
        AppSettings.getInstance().setPort(pc.udpPort());
        connectFromList();
        // Built only after the login, so the settings screen opens with the connection already in
        // place.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the stand-in on the PC list; returns the control screen the app opens. */
    private Intent connectFromList() {
        // Also used mid-test to log in again: each call builds a fresh list activity, so the
        // intent read at the end belongs to this login and not an earlier one.
        ConnectionListActivity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        waitFor("PC row", 5000, () -> row(rows, pc.name) != null);
        row(rows, pc.name).performClick();
        // Login counts as done only when the manager reports connected and the PC has recorded at
        // least one "pong" message.
        waitFor("login", 5000, () -> ConnectionManager.getInstance().isConnected() && pc.count("pong") > 0);
        waitFor("control screen", 5000, () -> shadowOf(list).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peek only looked at, so a later call
        // sees the next one.
        return shadowOf(list).getNextStartedActivity();
    }

    @After
    public void stop() {
        pc.stop();
    }

    private DialogFragment dialog(String tag) {
        // Fragment commits are posted, so idling the main looper runs them before
        // findFragmentByTag. The result is null when no fragment has the tag, which
        // cancelOnThePcClosesTheCountdown relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void choose(String tag, int index) {
        ListView lv = dialog(tag).getDialog().findViewById(R.id.listview);
        // A null view is enough because the list's item-click listener reads the position and id,
        // both set to index.
        lv.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(String tag, int button) {
        // button is a view id inside the dialog, for example android.R.id.button1 for the positive
        // button.
        dialog(tag).getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startPowerOff() {
        activity.findViewById(R.id.settings_pc_control).performClick();
        choose("SettingsFragment.PcControlDialog", 0);
        press("SettingsFragment.PcControlConfirmDialog", android.R.id.button1);
        // The confirm sends the first poweroff message, and waiting for it makes count 1 the base
        // for the cancel checks.
        waitFor("poweroff", 5000, () -> pc.count("poweroff") > 0);
    }

    @Test
    public void defaultPlayerOpensOnTheNextConnection() {
        activity.findViewById(R.id.settings_default).performClick();
        // Index 1 of the player list is the audio player, which the next login must open.
        choose("SettingsFragment.SelectAppDialog", 1);
        // Disconnecting first lets connectFromList log in again and open the screen chosen by the
        // new default.
        ConnectionManager.getInstance().disconnect();
        Intent next = connectFromList();
        assertEquals(GomAudioControlActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void powerOffShowsCountdownAndCancelReachesPc() {
        startPowerOff();
        String countdown = "The PC will power off in ";
        TextView message = dialog("SettingsFragment.PcControlConfirmTimerDialog").getDialog().findViewById(R.id.txt_message);
        // The text must start with the countdown prefix and differ from the 30-second text, so the
        // countdown has ticked at least once since the dialog opened.
        waitFor("countdown", 5000, () -> message.getText().toString().startsWith(countdown)
                && !message.getText().toString().equals(activity.getString(R.string.alert_poweroff_countdown, 30)));

        press("SettingsFragment.PcControlConfirmTimerDialog", android.R.id.button2);
        // Count 2 is the first poweroff plus the cancel, and await index 1 reads that second
        // message.
        waitFor("cancel", 5000, () -> pc.count("poweroff") == 2);
        assertEquals("cancel", PcStandIn.paramStr(pc.await("poweroff", 1, 0), "action"));
        // With the cancel handled, the PC holds neither a pending nor an executed power action.
        assertNull(pc.power.pending);
        assertNull(pc.power.executed);
    }

    @Test
    public void cancelOnThePcClosesTheCountdown() {
        startPowerOff();
        // The cancel starts on the PC here, and the app must close its countdown on the PC's
        // message; dialog() returns null once the fragment is gone.
        pc.power.cancelOnPc();
        waitFor("dialog closed", 5000, () -> dialog("SettingsFragment.PcControlConfirmTimerDialog") == null);
    }

    @Test
    public void timerReachesPcAndRowShowsTimeLeft() {
        activity.findViewById(R.id.settings_pc_timer).performClick();
        Dialog timer = dialog("SettingsFragment.PcTimerDialog").getDialog();
        timer.findViewById(R.id.pnl_pc_timer_action).performClick();
        // Index 1 of the action list is power off, which the timerAction check below confirms, and
        // choosing it fills in 30 min as the time.
        choose("PcTimerDialogFragment.PcTimerActionSelectionDialog", 1);
        assertEquals("30 min", ((TextView) timer.findViewById(R.id.txt_pc_timer_time)).getText().toString());
        press("SettingsFragment.PcTimerDialog", android.R.id.button1);

        waitFor("exetimer", 5000, () -> "poweroff".equals(pc.power.timerAction));
        // The 30 min reaches the PC in seconds: 30 × 60 = 1800.
        assertEquals(1800, pc.power.timerSeconds);
        TextView info = activity.findViewById(R.id.settings_pc_timer_title);
        // The row counts down from the PC's timer, so either the full 30 minutes or a 29-minute
        // reading passes, depending on when the first update lands.
        waitFor("time left", 5000, () -> info.getText().toString().startsWith("Power off in 29 min")
                || info.getText().toString().equals("Power off in 30 min"));
    }
}
