package com.fenmevik.remote.control;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.data.ContentState;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.stubs.PcStandIn;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the control screen tests: a PC stand-in on loopback, and a login over the
 * app's own SocketConnection registered in ConnectionManager, as ConnectionPresenter leaves it
 * before it starts a control screen.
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

    /** Connects and logs in; returns the PC item ConnectionManager now holds. */
    static PCItem connect(PcStandIn pc) {
        ConnectionManager.getInstance().reset();
        final PCItem item = new PCItem("StandIn", null, "127.0.0.1", pc.tcpPort(), pc.udid, null);
        final SocketConnection connection = new SocketConnection(item.ipAddress, item.port);
        final boolean[] loggedIn = {false};
        AbstractConnection.ConnectionListener<RemoteResponse> login = new AbstractConnection.ConnectionListener<RemoteResponse>() {
            @Override public void onConnected() {
                ConnectionManager.getInstance().setTarget(item, connection);
                Command command = new Command("login", null);
                command.putArgument("udid", "test-phone");
                command.putArgument("protocolver", "1.1");
                connection.enqueueRequest(command);
            }

            @Override public void onResponse(RemoteResponse r) {
                if (!"login".equals(r.getCommand()) || !"0".equals(r.getString("resultcode"))) return;
                item.protocolVersion = r.getString("protocolver");
                item.isGomPlayerInstalled = "1".equals(r.getString("gomplayerinstalled"));
                item.isGomAudioInstalled = "1".equals(r.getString("gomaudioinstalled"));
                ContentState player = ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER);
                player.title = r.getString("gomplayerrequiredver");
                player.path = r.getString("gomplayerlaunchedver");
                loggedIn[0] = true;
            }

            @Override public void onConnectFailed(AbstractConnection.ConnectError error) {
            }

            @Override public void onDisconnected(boolean fromClient) {
            }
        };
        connection.addListener(login);
        connection.connect();
        pump(() -> loggedIn[0] && pc.count("pong") > 0);
        connection.removeListener(login);
        return item;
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
