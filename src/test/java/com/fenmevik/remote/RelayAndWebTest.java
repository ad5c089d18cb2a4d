package com.fenmevik.remote;

import static com.fenmevik.remote.NetTestSupport.dialog;
import static com.fenmevik.remote.NetTestSupport.enterCode;
import static com.fenmevik.remote.NetTestSupport.row;
import static com.fenmevik.remote.NetTestSupport.waitFor;
import static com.fenmevik.remote.NetTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.control.GomPlayerControlActivity;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.net.http.RelayApi;
import com.fenmevik.remote.net.http.RelayPingService;
import com.fenmevik.remote.stubs.PcStandIn;
import com.fenmevik.remote.stubs.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;

/** Issue "Relay and web servers": the app against the web/relay stand-in and the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayAndWebTest {
    private WebStandIn web;
    private PcStandIn pc;
    private ActivityController<ConnectionListActivity> controller;
    private ConnectionListActivity activity;

    @Before
    public void setUp() throws Exception {
        web = NetTestSupport.freshSingletons();
        // A low minimum version lets the splash pass; term is the state polling period, which the
        // two-term wait below treats as seconds.
        web.minVersion = "1.0";
        web.term = 30;
        NetTestSupport.loopbackNetwork();
        pc = new PcStandIn().start();
        pc.statePeriodMs = 0;
        web.register(pc.udid, "5678", "127.0.0.1", pc.tcpPort());
        // discovery goes to a port nobody answers, so the PC is reachable through the relay only
        try (DatagramSocket unused = new DatagramSocket(0)) {
            AppSettings.getInstance().setPort(unused.getLocalPort());
        }
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // The relay connection lives in the ConnectionManager singleton and is closed here, not by
        // the activity.
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    private void openList() {
        controller = Robolectric.buildActivity(ConnectionListActivity.class).setup();
        activity = controller.get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list);
    }

    private SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash either finishes and moves on or stops on a dialog; either one ends the wait.
        waitFor("splash done", 5000, () -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return splash;
    }

    @Test
    public void updatePromptShowsWhenMinVersionIsAboveTheApp() {
        web.minVersion = "99.0";
        SplashActivity splash = startSplash();
        // getLatestDialog spans the whole test, hence the reset before the second start.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        // The first button under pnl_buttons; pressing it finishes the splash and opens the store
        // with ACTION_VIEW.
        NetTestSupport.find(prompt.findViewById(R.id.pnl_buttons), android.widget.Button.class).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        ShadowDialog.reset();
        // Below the app's version, so the splash finishes and starts its next screen.
        web.minVersion = "0.1";
        SplashActivity next = startSplash();
        assertTrue(next.isFinishing());
        assertNotNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void countryIsCheckedOnceADayLaunchIsLoggedAndAFailingServerLetsTheStartGoOn() {
        web.country = "kr";
        int checks = web.count("GET /checkip.php");
        int logs = web.count("GET /?guid=");
        startSplash();
        // One check for this start, with its country stored in AppSettings.
        assertEquals(checks + 1, web.count("GET /checkip.php"));
        assertEquals("kr", AppSettings.getInstance().getCheckIpCountry());
        waitFor("launch log", 5000, () -> web.count("GET /?guid=") == logs + 1);

        startSplash();
        // A second start reuses the stored country and asks nothing.
        assertEquals(checks + 1, web.count("GET /checkip.php"));

        web.failing = true;
        // Clearing the stored check makes the third start ask the failing server; the start must
        // go on regardless.
        AppSettings.getInstance().setCheckIpInfo(0, "");
        SplashActivity splash = startSplash();
        assertTrue(splash.isFinishing());
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void pairingCodeThroughTheRelayConnectsAndAWrongCodeIsRefused() {
        openList();
        activity.findViewById(R.id.btn_new_connect).performClick();
        dialog(activity, "ConfirmRemoteOnPCDialog").getView().findViewById(android.R.id.button1).performClick();
        // "0000" is not the registered code, so the relay refuses it and the code is asked again.
        enterCode(activity, waitForStarted(activity), "0000");
        ShadowActivity.IntentForResult again = waitForStarted(activity);
        assertEquals(InputCodeActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.alert_pin_failed), ShadowToast.getTextOfLatestToast());

        enterCode(activity, again, "5678");
        waitFor("login through the relay", 5000, () -> pc.count("login") == 1);
        Intent control = waitForStarted(activity).intent;
        assertEquals(GomPlayerControlActivity.class.getName(), control.getComponent().getClassName());
        assertTrue(web.received().contains("connecthost,0," + pc.udid));
        assertTrue(ConnectionManager.getInstance().isHttpConnection());
    }

    @Test
    public void recentPcTheRelayReportsOnlineShowsOnlineAndIsPolledEveryTerm() {
        web.term = 1;
        ArrayList<PCItem> recents = new ArrayList<>();
        // The first entry's udid is registered with the relay and the second's is not; both use
        // port 1, so their state comes from the relay alone.
        recents.add(new PCItem("Home PC", null, "127.0.0.1", 1, pc.udid, null));
        recents.add(new PCItem("Gone PC", null, "127.0.0.1", 1, "gone-1", null));
        AppSettings.getInstance().saveRecentDevices(recents);
        int polls = web.count("GET /remote/getState.php");
        openList();
        // An enabled name marks an online row.
        waitFor("online row", 5000, () -> row(list(), "Home PC") != null
                && row(list(), "Home PC").findViewById(R.id.txt_name).isEnabled());
        assertTrue(!row(list(), "Gone PC").findViewById(R.id.txt_name).isEnabled());
        // Counted from before opening; two more polls show the term timer was armed again after
        // the first answer.
        waitFor("second poll", 5000, () -> web.count("GET /remote/getState.php") >= polls + 2);
    }

    /** Runs the relay API's queue and then the main looper, so every answer so far is handled. */
    private static void settleRelayAnswers() {
        // Answers are handled on the relay API's looper, which posts to the main looper; idling in
        // this order delivers them in one call.
        shadowOf(RelayApi.getInstance().getLooper()).idle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the list with one recent PC and waits until its state is asked; returns the polls before. */
    private int openListAskingHomePcState() {
        ArrayList<PCItem> recents = new ArrayList<>();
        recents.add(new PCItem("Home PC", null, "127.0.0.1", 1, pc.udid, null));
        AppSettings.getInstance().saveRecentDevices(recents);
        int polls = web.count("GET /remote/getState.php");
        openList();
        // Exactly one request: the first poll, sent as the list opens.
        waitFor("state request", 5000, () -> web.count("GET /remote/getState.php") == polls + 1);
        return polls;
    }

    @Test
    public void stateAnswerOfAnotherShapeLeavesTheRecentPcOffline() {
        // An HTML body instead of the expected answer must not mark the PC online.
        web.replyBody = "<html><body>busy</body></html>";
        openListAskingHomePcState();
        settleRelayAnswers();
        assertTrue(!row(list(), "Home PC").findViewById(R.id.txt_name).isEnabled());
    }

    @Test
    public void stateAnswerAfterLeavingTheListStartsNoPolling() throws Exception {
        web.term = 1;
        web.hold = new java.util.concurrent.CountDownLatch(1);
        int polls = openListAskingHomePcState();
        controller.pause().stop();
        web.hold.countDown();
        settleRelayAnswers();
        long end = System.currentTimeMillis() + 2500;
        // With term 1, 2.5 seconds spans two terms in which a poll would have fired; destroy comes
        // only afterwards, so the late answer reaches a stopped list.
        waitFor("two terms", 5000, () -> System.currentTimeMillis() > end);
        controller.destroy();
        controller = null;
        // Only the first poll: the late answer started no timer.
        assertEquals(polls + 1, web.count("GET /remote/getState.php"));
    }

    @Test
    public void failedLanConnectFallsBackToTheRelayWhichCarriesLoginAndKeepAlive() throws Exception {
        int closedPort;
        // A port bound and closed again has nothing listening, so the LAN connect to it fails and
        // the relay is tried.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ArrayList<PCItem> recents = new ArrayList<>();
        recents.add(new PCItem("Home PC", null, "127.0.0.1", closedPort, pc.udid, null));
        AppSettings.getInstance().saveRecentDevices(recents);
        openList();
        waitFor("online row", 5000, () -> row(list(), "Home PC") != null
                && row(list(), "Home PC").findViewById(R.id.txt_name).isEnabled());
        row(list(), "Home PC").performClick();

        waitFor("relay login", 10000, () -> pc.count("login") == 1);
        waitForStarted(activity);
        assertTrue(web.count("relay,0,") >= 1);
        Intent ping = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RelayPingService.class.getName(), ping.getComponent().getClassName());
        assertEquals("start", ping.getAction());

        assertTrue(ConnectionManager.getInstance().isRunning());
        assertNotNull(web.await("ping,0", 1, 5000));

        // a binary reply comes through the relay too: its bytes follow the relayed "bin" packet raw
        final boolean[] downloaded = {false};
        ConnectionManager.getInstance().addDownloadListener(new SocketConnection.DownloadListener() {
            @Override public void onDownloadPrepared(BinaryDownloader data) { }
            @Override public void onDownloadStarted(BinaryDownloader data) { }
            @Override public void onDownloaded(boolean completed, BinaryDownloader data) { downloaded[0] = completed; }
        });
        // The playlist reply is binary: the relayed "bin" packet is followed by raw bytes the
        // downloader must take, and completed true ends the wait.
        ConnectionManager.getInstance().sendRequest(new Command("playlist", PlayerType.GOM_PLAYER));
        waitFor("playlist through the relay", 5000, () -> downloaded[0]);
        pc.sendDisconnect();
        // Started services queue up, so each check takes the next one until a start with action
        // "stop" appears after the PC disconnects.
        waitFor("keep-alive stopped", 5000, () -> {
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return stop != null && "stop".equals(stop.getAction());
        });
    }
}
