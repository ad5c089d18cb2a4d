package com.fenmevik.remote;

import static com.fenmevik.remote.NetTestSupport.find;
import static com.fenmevik.remote.NetTestSupport.row;
import static com.fenmevik.remote.NetTestSupport.texts;
import static com.fenmevik.remote.NetTestSupport.waitForStarted;
import static com.fenmevik.remote.NetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.control.GomPlayerControlActivity;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.debug.AddActivity;
import com.fenmevik.remote.stubs.PcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Issue "Connect to a PC on the local network": the PC list against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    private PcStandIn pc;
    private ActivityController<ConnectionListActivity> controller;
    private ConnectionListActivity activity;

    @Before
    public void setUp() throws Exception {
        NetTestSupport.freshSingletons();
        NetTestSupport.loopbackNetwork();
        pc = new PcStandIn().start();
        pc.statePeriodMs = 0;
        AppSettings.getInstance().setPort(pc.udpPort());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        pc.stop();
    }

    private void openList() {
        controller = Robolectric.buildActivity(ConnectionListActivity.class).setup();
        activity = controller.get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list);
    }

    private View waitForRow(String name) {
        // The row appears only after discovery answers from a socket thread, so this polls instead
        // of idling once.
        waitFor("row " + name, 5000, () -> row(list(), name) != null);
        return row(list(), name);
    }

    private DialogFragment dialog(String tag) {
        // The helper prefixes tags with "ConnectionListFragment.", so tests pass only the last
        // part.
        return NetTestSupport.dialog(activity, tag);
    }

    private void chooseInList(String tag, int index) {
        ListView lv = dialog(tag).getView().findViewById(R.id.listview);
        // The item click posts its work; idling runs it before the test checks the outcome. In
        // these tests index 0 connects, 1 renames and 2 deletes.
        shadowOf(lv).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterCode(ShadowActivity.IntentForResult request, String code) {
        NetTestSupport.enterCode(activity, request, code);
    }

    @Test
    public void foundPcIsListedAndTapLogsInOpensControlScreenAndSavesRecent() {
        openList();
        waitForRow("StandIn").performClick();

        waitFor("login", 5000, () -> pc.count("login") == 1);
        assertEquals("Android", PcStandIn.str(pc.await("login", 0), "platform"));
        Intent started = waitForStarted(activity).intent;
        assertEquals(GomPlayerControlActivity.class.getName(), started.getComponent().getClassName());
        // Section headers show a title with a count, so "Recent PCs 1" means the PC was saved as
        // recent after connecting.
        waitFor("recent row", 5000, () -> texts(list()).contains("Recent PCs 1"));
        assertEquals("standin-1", AppSettings.getInstance().getRecentDevices().get(0).deviceId);
    }

    @Test
    public void sectionsShowEmptyTextsInfoAndCollapse() {
        pc.stop();
        openList();
        assertTrue(texts(list()).contains(activity.getString(R.string.connection_recent_empty)));
        // Child 0 is the recent section's header; its info view opens the recent-info alert.
        View section = list().getChildAt(0);
        section.findViewById(R.id.info).performClick();
        assertNotNull(dialog("AlertRecentInfo"));

        int rows = list().getAdapter().getItemCount();
        // Collapsing removes the one row under the header, here the empty text, so the count drops
        // by one; a second click restores it.
        section.findViewById(R.id.lay_more).performClick();
        assertEquals(rows - 1, list().getAdapter().getItemCount());
        section.findViewById(R.id.lay_more).performClick();
        assertEquals(rows, list().getAdapter().getItemCount());
    }

    @Test
    public void pairingCodeIsAskedWrongCodeRefusedRightCodeConnects() {
        pc.pairingCode = "4321";
        openList();
        waitForRow("StandIn").performClick();

        ShadowActivity.IntentForResult ask = waitForStarted(activity);
        assertEquals(InputCodeActivity.class.getName(), ask.intent.getComponent().getClassName());
        enterCode(ask, "1111");
        waitFor("wrong code", 5000, () -> pc.count("auth") == 1);
        // After the wrong code the list asks again at once and shows the invalid-code toast.
        ShadowActivity.IntentForResult again = waitForStarted(activity);
        assertEquals(activity.getString(R.string.inputcode_invalid), ShadowToast.getTextOfLatestToast());

        enterCode(again, "4321");
        Intent started = waitForStarted(activity).intent;
        assertEquals(GomPlayerControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("4321", PcStandIn.str(pc.await("auth", 2, 0), "authcode"));
    }

    @Test
    public void codeScreenRefusesAnEmptyCode() {
        Intent intent = InputCodeActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), null, 0, true);
        InputCodeActivity input = Robolectric.buildActivity(InputCodeActivity.class, intent).setup().get();
        input.findViewById(R.id.btn_confirm).performClick();
        assertFalse(input.isFinishing());
        assertNotNull(((EditText) input.findViewById(R.id.edit_text)).getError());
        assertEquals(View.VISIBLE, input.findViewById(R.id.txt_message).getVisibility());
    }

    @Test
    public void loginFailureCodesShowTheirMessagesAndCloseTheSocket() {
        openList();
        View row = waitForRow("StandIn");
        // Each case pairs a forced login result with the toast it must show; for "7" the expected
        // text is null, so no toast may appear.
        String[][] cases = {{"5", activity.getString(R.string.connected_other_device)},
                {"6", activity.getString(R.string.connection_failed)}, {"7", null}};
        for (String[] c : cases) {
            // The latest toast survives between iterations, so resetting stops the previous case's
            // message from passing this one.
            ShadowToast.reset();
            pc.forcedLoginResult = c[0];
            row.performClick();
            waitFor("login " + c[0], 5000, () -> pc.sessionCount() == 0 && pc.count("login") > 0 && dialog("ProgressDialog") == null);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(com.fenmevik.remote.connection.ConnectionManager.getInstance().isConnected());
        }
        // None of the refused logins may open the control screen.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void offlineRecentPcShowsRemoteOffAlert() {
        ArrayList<PCItem> recents = new ArrayList<>();
        // A recent entry at port 1 whose ID no discovered PC has, so its row is offline and a tap
        // shows an alert instead of logging in.
        recents.add(new PCItem("Old PC", null, "127.0.0.1", 1, "old-1", null));
        AppSettings.getInstance().saveRecentDevices(recents);
        openList();
        waitForRow("Old PC").performClick();
        assertNotNull(dialog("AlertRemoteOff"));
        assertEquals(0, pc.count("login"));
    }

    @Test
    public void recentPcCanBeRenamedAndDeleted() {
        ArrayList<PCItem> recents = new ArrayList<>();
        recents.add(new PCItem("StandIn", null, "127.0.0.1", pc.tcpPort(), "standin-1", null));
        AppSettings.getInstance().saveRecentDevices(recents);
        openList();
        waitFor("two rows", 5000, () -> texts(list()).contains("PCs found 1"));
        list().getChildAt(1).performLongClick();
        chooseInList("ItemActionDialog", 1);
        DialogFragment alias = dialog("InputAliasDialog");
        // The alias dialog holds a single EditText, found by type.
        find(alias.getView(), EditText.class).setText("Office");
        alias.getView().findViewById(android.R.id.button1).performClick();
        // The alias reaches AppSettings after the click returns, hence the wait.
        waitFor("alias stored", 5000, () -> "Office".equals(AppSettings.getInstance().getRecentDevices().get(0).alias));
        // The row keeps its name and gains an alias line.
        assertNotNull(row(list(), "StandIn").findViewById(R.id.txt_alias));
        assertTrue(texts(list()).contains("Office"));

        list().getChildAt(1).performLongClick();
        chooseInList("ItemActionDialog", 2);
        waitFor("deleted", 5000, () -> AppSettings.getInstance().getRecentDevices().isEmpty());
        assertTrue(texts(list()).contains("Recent PCs 0"));
    }

    @Test
    public void manualAddByIpAndPortAddsARecentPcThatConnects() {
        openList();
        activity.findViewById(R.id.ab_menu_add).performClick();
        ShadowActivity.IntentForResult add = waitForStarted(activity);
        // 5555 is the request code the list uses for the add screen.
        assertEquals(5555, add.requestCode);
        AddActivity adder = Robolectric.buildActivity(AddActivity.class, add.intent).setup().get();
        String[] ip = {"127", "0", "0", "1"};
        int[] ids = {R.id.edt_ip1, R.id.edt_ip2, R.id.edt_ip3, R.id.edt_ip4};
        for (int i = 0; i < 4; i++) ((EditText) adder.findViewById(ids[i])).setText(ip[i]);
        ((EditText) adder.findViewById(R.id.edt_port)).setText(String.valueOf(pc.tcpPort()));
        adder.findViewById(R.id.btn_add).performClick();
        // The add screen is built on its own, so its result intent is handed to the list with
        // receiveResult.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(adder).getResultIntent());

        String id = "127.0.0.1/" + pc.tcpPort();
        waitFor("manual row", 5000, () -> row(list(), id) != null);
        PCItem stored = AppSettings.getInstance().getRecentDevices().get(0);
        assertEquals(id, stored.deviceId);
        assertEquals("127.0.0.1", stored.ipAddress);
        assertEquals(pc.tcpPort(), stored.port);

        row(list(), id).performLongClick();
        chooseInList("ItemActionDialog", 0);
        waitFor("login", 5000, () -> pc.count("login") == 1);
        waitForStarted(activity);
    }

    @Test
    public void newConnectionAsksAndOpensPairingOrInstallGuide() {
        pc.stop();
        openList();
        activity.findViewById(R.id.btn_new_connect).performClick();
        // button1 accepts that the remote is running on the PC and leads to pairing; button2 on
        // the second pass leads to the install guide, a plain start rather than a start for
        // result.
        dialog("ConfirmRemoteOnPCDialog").getView().findViewById(android.R.id.button1).performClick();
        ShadowActivity.IntentForResult pairing = waitForStarted(activity);
        assertEquals(InputCodeActivity.class.getName(), pairing.intent.getComponent().getClassName());

        activity.findViewById(R.id.btn_new_connect).performClick();
        dialog("ConfirmRemoteOnPCDialog").getView().findViewById(android.R.id.button2).performClick();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallGuideActivity.class.getName(), guide.getComponent().getClassName());
        InstallGuideActivity g = Robolectric.buildActivity(InstallGuideActivity.class, guide).setup().get();
        assertTrue(texts(g.getWindow().getDecorView()).contains(g.getString(R.string.install_guide_text)));
    }

    @Test
    public void lostSessionIsRestoredWithRecon() {
        // The last argument is the restore code; with restore info stored, opening the list
        // reconnects without a tap and sends that code in a recon request.
        PCItem item = new PCItem("StandIn", null, "127.0.0.1", pc.tcpPort(), "standin-1", "r-restore");
        AppSettings.getInstance().setRestoreInfo(item, PlayerType.GOM_PLAYER, 0);
        openList();
        waitFor("recon", 5000, () -> pc.count("recon") == 1);
        assertEquals("r-restore", PcStandIn.str(pc.await("recon", 0), "restorecode"));
        waitForStarted(activity);
        // Restore info is cleared once used, so a later launch does not reconnect again.
        assertNull(AppSettings.getInstance().getRestorePcItem());
    }
}
