package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.screen;
import static com.fenmevik.remote.control.ControlTestSupport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.NetTestSupport;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.ExpandableLayout;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.browse.BrowseSelectionActivity;
import com.fenmevik.remote.control.browse.FileItem;
import com.fenmevik.remote.control.browse.FileListAdapter;
import com.fenmevik.remote.data.PlayerType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.stubs.PcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browsing the PC's files from tab 0 of the video player screen against the PC stand-in, which
 * lists a real folder of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PcStandIn pc;
    private Intent started;
    private ActivityController<GomPlayerControlActivity> controller;
    private GomPlayerControlActivity activity;
    private File clip;

    @Before
    public void setUp() throws Exception {
        // notes.txt is there to show that the video listing filters out non-video files.
        File media = tmp.newFolder("Media");
        clip = new File(media, "a clip.mp4");
        clip.createNewFile();
        new File(media, "notes.txt").createNewFile();
        new File(media, "Trips").mkdir();
        new File(media, "Trips/beach.mp4").createNewFile();
        pc = ControlTestSupport.startPc("1.6");
        pc.content.mediaRoot = media;
        // Kept so that later screens, including those built after a lifecycle teardown, start from
        // the same connection.
        started = ControlTestSupport.connect(pc);
        controller = screen(GomPlayerControlActivity.class, started, 0);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    /** The row of a file list showing name, or null. */
    static View row(RecyclerView list, String name) {
        // Static, because AudioScreenTest uses it to find rows too.
        return NetTestSupport.row(list, R.id.txtName, name);
    }

    private View waitRow(String name) {
        RecyclerView list = activity.findViewById(R.id.list);
        pump(() -> row(list, name) != null);
        return row(list, name);
    }

    @Test
    public void browsesFoldersOfThePcAndBack() {
        String movies = activity.getString(R.string.title_movie);
        Button header = activity.findViewById(R.id.btnParent);
        // The first listing asks for "$(default)", whose movie row opens "$(video)". A subfolder
        // is then asked for as a path relative to that root, here "/Trips".
        assertEquals("$(default)", param(awaitCommand(pc, "navi", 1), "root"));
        waitRow(movies).performClick();
        assertEquals("$(video)", param(awaitCommand(pc, "navi", 2), "root"));
        waitRow("Trips").performClick();
        assertEquals("/Trips", param(awaitCommand(pc, "navi", 3), "rpath"));
        waitRow("beach.mp4");
        // The header shows the path built from the root's title, for example "<movie
        // title>/Trips".
        assertEquals(movies + "/Trips", header.getText().toString());

        // Tapping the header goes up one folder, back to the video root.
        header.performClick();
        waitRow("a clip.mp4");
        RecyclerView list = activity.findViewById(R.id.list);
        assertTrue("the type filter leaves out notes.txt", row(list, "notes.txt") == null);
        assertEquals(movies, header.getText().toString());

        // The last folder is kept: the next screen shows it without asking the PC again.
        int asked = pc.count("navi");
        // Takes the first screen through its full teardown before the second screen is built from
        // the same intent.
        controller.pause().stop().destroy();
        activity = screen(GomPlayerControlActivity.class, started, 0).get();
        waitRow("a clip.mp4");
        // An unchanged navi count shows that the second screen reused the kept listing.
        assertEquals(asked, pc.count("navi"));
    }

    /** Opens the video root of the PC in the list. */
    private void openVideoRoot() {
        awaitCommand(pc, "navi", 1);
        waitRow(activity.getString(R.string.title_movie)).performClick();
        waitRow("a clip.mp4");
    }

    @Test
    public void tappingAFilePlaysItStartingThePlayerAndOpensTheBar() throws Exception {
        // Marks the video player stopped, connects again and opens a fresh screen, so the tap
        // below has to start the player.
        pc.player(PcStandIn.VIDEO).running = false;
        started = ControlTestSupport.connect(pc);
        activity = screen(GomPlayerControlActivity.class, started, 0).get();
        openVideoRoot();
        ExpandableLayout bar = activity.findViewById(R.id.controlLayout);
        // Collapsed first, so that finding it expanded shows the tap opened it.
        bar.collapse(false);

        waitRow("a clip.mp4").performClick();
        JsonObject play = awaitCommand(pc, "playwithplaylist", 1);
        // Gson's toString escapes backslashes, so on Windows the expected path is escaped the same
        // way before comparing.
        assertEquals("[\"" + clip.getAbsolutePath().replace("\\", "\\\\") + "\"]", play.getAsJsonObject("param").get("ppathlist").toString());
        pump(() -> ConnectionManager.getInstance().getData(PlayerType.GOM_PLAYER).getLoaded() && bar.isExpanded());
        assertEquals(clip.getAbsolutePath(), pc.player(PcStandIn.VIDEO).ppath);
    }

    @Test
    public void multiSelectPlaysOrAddsTheChosenFiles() throws Exception {
        // A second clip, made before the listing, gives the selection screen two files.
        new File(pc.content.mediaRoot, "b clip.mp4").createNewFile();
        openVideoRoot();
        activity.findViewById(R.id.btnMultiSelect).performClick();
        // Multi-select starts a selection screen for a result; the test builds that screen from
        // the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<BrowseSelectionActivity> sel = Robolectric.buildActivity(BrowseSelectionActivity.class, intent).setup();
        RecyclerView list = sel.get().findViewById(R.id.list);
        pump(() -> row(list, "b clip.mp4") != null);

        row(list, "a clip.mp4").performClick();
        sel.get().findViewById(R.id.btnAddPlaylist).performClick();
        // With one row chosen, adding sends exactly one path.
        assertEquals(1, awaitCommand(pc, "addtoplaylist", 1).getAsJsonObject("param").getAsJsonArray("ppathlist").size());

        CheckBox all = sel.get().findViewById(R.id.chkSelectAll);
        all.performClick();
        sel.get().findViewById(R.id.btnOK).performClick();
        assertTrue(sel.get().isFinishing());
        Intent result = shadowOf(sel.get()).getResultIntent();
        // The selection screen's result is handed back to the player screen by hand, which then
        // plays both chosen files.
        shadowOf(activity).receiveResult(intent, shadowOf(sel.get()).getResultCode(), result);
        assertEquals(2, awaitCommand(pc, "playwithplaylist", 1).getAsJsonObject("param").getAsJsonArray("ppathlist").size());
        pump(() -> pc.content.videoList.size() == 2);
    }

    @Test
    public void searchFindsFilesByPartOfTheirNameAndPlaysOrAddsThem() {
        openVideoRoot();
        activity.findViewById(R.id.btnSearch).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText edit = search.findViewById(R.id.edit_text);
        RecyclerView list = search.findViewById(R.id.list);

        // An upper-case part of the name must find "beach.mp4". The search runs under "$(video)",
        // the root the list has open, and reaches into the Trips subfolder.
        edit.setText("BEA");
        JsonObject sent = awaitCommand(pc, "search", 1);
        assertEquals("BEA", param(sent, "searchword"));
        assertEquals("$(video)", param(sent, "root"));
        pump(() -> row(list, "beach.mp4") != null);
        assertTrue(row(list, "a clip.mp4") == null);

        row(list, "beach.mp4").findViewById(R.id.btnAddPlaylist).performClick();
        assertTrue(param(awaitCommand(pc, "addtoplaylist", 1), "ppathlist").endsWith("beach.mp4\"]"));
        // Adding to the playlist sends no play command; only the row tap below plays the file.
        assertEquals(0, pc.count("playwithplaylist"));
        row(list, "beach.mp4").performClick();
        awaitCommand(pc, "playwithplaylist", 1);

        // Clearing and typing the same word searches again; a longer word cancels that search.
        search.findViewById(R.id.clear_button).performClick();
        edit.setText("BEA");
        JsonObject again = awaitCommand(pc, "search", 2);
        pump(() -> row(list, "beach.mp4") != null);
        edit.setText("BEAC");
        awaitCommand(pc, "search", 3);
        // The cancel names the second search, which was still running when the word grew to
        // "BEAC".
        assertEquals(param(again, "searchid"), param(awaitCommand(pc, "searchcancel", 1), "searchid"));
    }

    @Test
    public void aScreenRestoredBeforeTheFirstListingArrivedStillListsTheFolders() {
        // A one-element array, so the anonymous listener can set the flag.
        final boolean[] listed = {false};
        AbstractConnection.ConnectionListener<RemoteResponse> watch = new AbstractConnection.ConnectionListener<RemoteResponse>() {
            @Override public void onConnected() {
            }

            @Override public void onResponse(RemoteResponse r) {
                listed[0] |= "navi".equals(r.getCommand());
            }

            @Override public void onConnectFailed(AbstractConnection.ConnectError e) {
            }

            @Override public void onDisconnected(boolean fromClient) {
            }
        };
        // Watches the shared connection for the PC's navi listing.
        ConnectionManager.getInstance().addListener(watch);
        // A new screen goes before the PC's listing reaches it, so its saved state holds no folder.
        Bundle saved = new Bundle();
        Robolectric.buildActivity(GomPlayerControlActivity.class, controller.getIntent()).create().start()
                .saveInstanceState(saved).stop().destroy();
        // The saved state was taken before the listing arrived. Waiting here makes the restored
        // screen start after the listing has come in.
        pump(() -> listed[0]);
        ConnectionManager.getInstance().removeListener(watch);
        // Restores from that folderless state; the root rows must still appear.
        activity = Robolectric.buildActivity(GomPlayerControlActivity.class, controller.getIntent()).setup(saved).get();
        waitRow(activity.getString(R.string.title_movie));
    }

    @Test
    public void aFileWithoutANameLeavesTheOthersInOrder() {
        waitRow(activity.getString(R.string.title_movie));
        JsonArray files = new JsonArray();
        // Sent in the order "b.mp4", "", "a.mp4". The list must show "a.mp4", "b.mp4" and then the
        // nameless file last.
        for (String name : new String[]{"b.mp4", "", "a.mp4"}) {
            JsonObject e = new JsonObject();
            e.addProperty("filename", name);
            e.addProperty("filetype", "mp4");
            files.add(e);
        }
        JsonObject listing = PcStandIn.message("navi", PcStandIn.VIDEO);
        PcStandIn.param(listing, "naviroot", "$(video)");
        PcStandIn.param(listing, "totalcount", "3");
        PcStandIn.param(listing, "files", files);
        pc.broadcast(listing);
        // "a.mp4" appearing shows that the broadcast listing has replaced the root rows.
        waitRow("a.mp4");
        List<String> names = new ArrayList<>();
        for (FileItem f : ((FileListAdapter) ((RecyclerView) activity.findViewById(R.id.list)).getAdapter()).getItems()) names.add(f.fileName);
        assertEquals(List.of("a.mp4", "b.mp4", ""), names);
    }
}
