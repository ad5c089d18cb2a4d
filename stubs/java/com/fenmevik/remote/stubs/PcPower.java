package com.fenmevik.remote.stubs;

import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import static com.fenmevik.remote.stubs.PcStandIn.REMOTE;
import static com.fenmevik.remote.stubs.PcStandIn.message;
import static com.fenmevik.remote.stubs.PcStandIn.param;
import static com.fenmevik.remote.stubs.PcStandIn.paramStr;

/**
 * Part of the PC stand-in ({@link PcStandIn}): the PC's power, asked by the remote service
 * ("gomremote"). It never powers anything off; it keeps and reports what the PC would do.
 * <ul>
 * <li>"poweroff" / "sleep" / "reboot" without an action start a 30-second countdown, answered each
 * second with state "run" and the seconds left in "count"; action "execute" (or the countdown
 * reaching 0) answers state "execute", action "cancel" answers state "cancel" ({@link #cancelOnPc}
 * does the same from the PC's side).</li>
 * <li>"exetimer" with action "poweroff"/"sleep"/"reboot" and "seconds" sets the PC timer, "cancel"
 * clears it, "state" asks for it; each is answered with the timer's action, seconds and the
 * seconds left in "count" (no action and count 0 when none is set).</li>
 * </ul>
 */
public class PcPower {
    public static final int COUNTDOWN = 30;

    /** The power command counting down ("poweroff", "sleep", "reboot"), or null. */
    public volatile String pending;
    public volatile int count;
    /** What the PC has done last: "poweroff", "sleep", "reboot" or null. */
    public volatile String executed;

    /** The PC timer: action, length in seconds and the time it fires; action null when none. */
    public volatile String timerAction;
    public volatile int timerSeconds;
    public volatile long timerEnd;

    private PcStandIn.Session session;
    private Timer countdown;

    public synchronized void onCommand(PcStandIn.Session s, String cmd, JsonObject in) {
        String action = paramStr(in, "action");
        if ("exetimer".equals(cmd)) {
            if ("cancel".equals(action)) {
                timerAction = null;
            } else if (!"state".equals(action) && action != null) {
                timerAction = action;
                timerSeconds = Integer.parseInt(paramStr(in, "seconds"));
                timerEnd = System.currentTimeMillis() + timerSeconds * 1000L;
            }
            s.send(timerState());
            return;
        }
        if (action == null) {
            session = s;
            pending = cmd;
            count = COUNTDOWN;
            stopCountdown();
            countdown = new Timer("pc-power", true);
            countdown.schedule(new TimerTask() {
                @Override
                public void run() {
                    tick();
                }
            }, 0, 1000);
        } else if (cmd.equals(pending)) {
            finish("execute".equals(action) ? "execute" : "cancel");
        }
    }

    private synchronized void tick() {
        if (pending == null) return;
        if (count <= 0) {
            finish("execute");
            return;
        }
        session.send(param(param(message(pending, REMOTE), "state", "run"), "count", String.valueOf(count)));
        count--;
    }

    /** The countdown is cancelled on the PC itself. */
    public synchronized void cancelOnPc() {
        if (pending != null) finish("cancel");
    }

    private void finish(String state) {
        stopCountdown();
        if ("execute".equals(state)) executed = pending;
        session.send(param(message(pending, REMOTE), "state", state));
        pending = null;
    }

    private void stopCountdown() {
        if (countdown != null) countdown.cancel();
        countdown = null;
    }

    private JsonObject timerState() {
        JsonObject o = message("exetimer", REMOTE);
        int left = timerAction == null ? 0 : (int) Math.max(0, (timerEnd - System.currentTimeMillis()) / 1000);
        if (timerAction != null) {
            param(o, "action", timerAction);
            param(o, "seconds", String.valueOf(timerSeconds));
        }
        return param(o, "count", String.valueOf(left));
    }
}
