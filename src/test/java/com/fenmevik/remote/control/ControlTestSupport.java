package com.fenmevik.remote.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.ConnectionListActivity;
import com.fenmevik.remote.NetTestSupport;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.stubs.PcStandIn;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the control screen tests: a PC stand-in on loopback, and a connection made
 * as a user makes it, through the PC list and ConnectionPresenter, which starts the control screen.
 */
final class ControlTestSupport {
    private ControlTestSupport() {
    }

    /** A PC stand-in with the given protocol version and no periodic state pushes. */
    static PcStandIn startPc(String protocolVersion) throws Exception {
        PcStandIn pc = new PcStandIn();
        pc.protocolVersion = protocolVersion;
        pc.statePeriodMs = 0;
        return pc.start();
    }

    /**
     * Opens the PC list (discovery on loopback, aimed at the stand-in's UDP port), taps the
     * stand-in's row once it is found and returns the Intent of the control screen the app started
     * after the login. The list is closed once the control screen has taken over.
     */
    static Intent connect(PcStandIn pc) {
        try {
            NetTestSupport.freshSingletons();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        NetTestSupport.loopbackNetwork();
        AppSettings.getInstance().setPort(pc.udpPort());
        ActivityController<ConnectionListActivity> list = Robolectric.buildActivity(ConnectionListActivity.class).setup();
        RecyclerView rows = list.get().findViewById(R.id.list);
        NetTestSupport.waitFor("PC found", 5000, () -> NetTestSupport.row(rows, "StandIn") != null);
        NetTestSupport.row(rows, "StandIn").performClick();
        // the app starts it for a result: take it from both of Robolectric's started lists
        NetTestSupport.waitForStarted(list.get());
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        pump(() -> pc.count("pong") > 0);
        list.pause().stop().destroy();
        return started;
    }

    /**
     * Builds the control screen cls on the given tab from a copy of the Intent the app started
     * (extras as the app put them).
     */
    static <T extends Activity> ActivityController<T> screen(Class<T> cls, Intent started, int tab) {
        Intent intent = new Intent(started).putExtra("tabIndex", tab).setClass(RuntimeEnvironment.getApplication(), cls);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Connects to pc, opens the control screen cls on the given tab and waits until it asked for the PC's settings. */
    static <T extends Activity> T openScreen(PcStandIn pc, Class<T> cls, int tab) {
        T activity = screen(cls, connect(pc), tab).get();
        awaitCommand(pc, "settinginfo", 1);
        return activity;
    }

    /** Runs the main looper until cond holds (at most 5 s); fails otherwise. */
    static void pump(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 5 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the n-th command named cmd at the stand-in and returns it. */
    static JsonObject awaitCommand(PcStandIn pc, String cmd, int n) {
        pump(() -> pc.count(cmd) >= n);
        return pc.await(cmd, n, 0);
    }

    /** A short press on a view whose touches a ClickRepeatHelper handles. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String param(JsonObject o, String key) {
        return PcStandIn.paramStr(o, key);
    }
}
