package com.fenmevik.remote;

import static com.fenmevik.remote.NetTestSupport.row;
import static com.fenmevik.remote.NetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.control.GomPlayerControlActivity;
import com.fenmevik.remote.stubs.PcStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Issue "Connect to a PC on the local network": the PC list against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    private PcStandIn pc;
    private ActivityController<ConnectionListActivity> controller;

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

    private ConnectionListActivity openList() {
        controller = Robolectric.buildActivity(ConnectionListActivity.class).setup();
        return controller.get();
    }

    private RecyclerView list(ConnectionListActivity a) {
        return a.findViewById(R.id.list);
    }

    @Test
    public void foundPcIsListedAndTapLogsInAndOpensControlScreen() {
        ConnectionListActivity a = openList();
        waitFor("stand-in row", 5000, () -> row(list(a), "StandIn") != null);

        row(list(a), "StandIn").performClick();
        waitFor("login", 5000, () -> pc.count("login") == 1);
        JsonObject login = pc.await("login", 0);
        assertEquals("Android", PcStandIn.str(login, "platform"));

        ShadowActivity shadow = shadowOf(a);
        waitFor("control screen", 5000, () -> shadow.peekNextStartedActivityForResult() != null);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GomPlayerControlActivity.class.getName(), started.getComponent().getClassName());
    }
}
