/*
 * Checks the playlist tab (tab 2) of GomPlayerControlActivity, which has one video list, and of
 * GomAudioControlActivity, which has several named audio lists. setUp starts a protocol 1.6 PC and
 * connects once. Each test fills pc.content, builds its screen from the started Intent, and waits
 * on the titles read from a page RecyclerView inside the pager fragment. Actions go through row
 * clicks, delete icons, TouchHelper callbacks and the edit dialogs. Each action is checked twice:
 * as the command the PC received, and as the titles shown after the PC's new list or state message
 * arrives.
 */
package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.screen;
import static com.fenmevik.remote.control.ControlTestSupport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.stubs.PcContent;
import com.fenmevik.remote.stubs.PcStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist tab (tab 2) of both control screens against the PC stand-in, which keeps the lists
 * and sends them as ASX through the binary download.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayListScreenTest {
    private PcStandIn pc;
    private Intent started;
    private FragmentActivity activity;

    /**
     * The PC and the login are shared by every test through started. Each test builds its own
     * screen.
     */
    @Before
    public void setUp() throws Exception {
        pc = ControlTestSupport.startPc("1.6");
        started = ControlTestSupport.connect(pc);
    }

    @After
    public void tearDown() {
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    /** Page i of the pager, once its view exists. */
    private PlayListFragment page(int i) {
        // The pager is found by its tag, and pages are searched among its child fragments. A page
        // counts only once its view exists; before that, null is returned.
        Fragment pager = activity.getSupportFragmentManager().findFragmentByTag("PlayListPagerFragment");
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof PlayListFragment && ((PlayListFragment) f).index == i && f.getView() != null) {
                return (PlayListFragment) f;
            }
        }
        return null;
    }

    private RecyclerView list(int i) {
        RecyclerView list = page(i).getView().findViewById(R.id.recyclerView);
        // Idling the main looper applies pending adapter changes. Measuring and laying out at
        // 1080x4000 then creates row views, and the tall height fits every row of these short
        // lists.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Titles shown on page i; a selected (playing) title is marked with "*". */
    private List<String> titles(int i) {
        List<String> out = new ArrayList<>();
        // A missing page gives an empty list rather than an exception, so a pump waiting on titles
        // keeps polling.
        if (page(i) == null) return out;
        RecyclerView list = list(i);
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView t = list.getChildAt(k).findViewById(R.id.title);
            // Playing rows are marked through isSelected on their title view.
            out.add(t.getText() + (t.isSelected() ? "*" : ""));
        }
        return out;
    }

    private void waitTitles(int i, String... expected) {
        try {
            // Polls until the page shows exactly the expected titles in order. On timeout it
            // rethrows with what the page actually showed.
            pump(() -> titles(i).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            throw new AssertionError("page " + i + " shows " + titles(i), e);
        }
    }

    private View row(int i, int position) {
        return list(i).getChildAt(position);
    }

    /** Drags row from to row to as ItemTouchHelper reports it. */
    private void drag(int i, int from, int to) {
        PlayListFragment page = page(i);
        RecyclerView list = list(i);
        PlayListFragment.TouchHelper helper = page.new TouchHelper();
        // Calls TouchHelper's callbacks in the order a drag delivers them: drag selected, one move
        // from row from to row to, then idle. The tests expect changeplayorder after this
        // sequence.
        helper.onSelectedChanged(list.findViewHolderForAdapterPosition(from), ItemTouchHelper.ACTION_STATE_DRAG);
        helper.onMove(list, list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
        helper.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
    }

    private DialogFragment dialog(String tag) {
        // Waits for the dialog with this tag to be added before returning it.
        pump(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void videoPlaylistPlaysDeletesReordersAndFilters() {
        PcStandIn.Player video = pc.player(PcStandIn.VIDEO);
        pc.content.videoList.addAll(Arrays.asList("C:\\v\\Alpha.mp4", "C:\\v\\Bravo.mp4", "C:\\v\\Charlie.mp4"));
        // ppath names the playing item, and the mark appears only once a state message is
        // broadcast.
        video.ppath = "C:\\v\\Bravo.mp4";
        activity = screen(GomPlayerControlActivity.class, started, 2).get();
        // Titles are the file names without their folder or extension.
        waitTitles(0, "Alpha", "Bravo", "Charlie");
        pc.broadcast(pc.stateMessage(video));
        waitTitles(0, "Alpha", "Bravo*", "Charlie");

        row(0, 2).performClick();
        // A row click sends playplayitem with the full path.
        assertEquals("C:\\v\\Charlie.mp4", param(awaitCommand(pc, "playplayitem", 1), "ppath"));
        // The mark moves to Charlie before any new state message arrives.
        waitTitles(0, "Alpha", "Bravo", "Charlie*");

        row(0, 0).findViewById(R.id.deleteIcon).performClick();
        // The delete icon sends removeplayitem with the row's path. The page changes only after
        // the PC holds two items.
        assertEquals("C:\\v\\Alpha.mp4", param(awaitCommand(pc, "removeplayitem", 1), "ppath"));
        pump(() -> pc.content.videoList.size() == 2);
        // The rebuilt list shows no playing mark until the next state message.
        waitTitles(0, "Bravo", "Charlie");
        pc.broadcast(pc.stateMessage(video));
        waitTitles(0, "Bravo", "Charlie*");

        drag(0, 1, 0);
        // Dragging row 1 to row 0 sends the destination, order "0".
        assertEquals("0", param(awaitCommand(pc, "changeplayorder", 1), "order"));
        pump(() -> pc.content.videoList.get(0).endsWith("Charlie.mp4"));
        pc.broadcast(pc.stateMessage(video));
        waitTitles(0, "Charlie*", "Bravo");

        // The local filter matches the title, and clearing it shows the whole page again.
        activity.findViewById(R.id.btnSearch).performClick();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("brav");
        // The filter ignores case: "brav" matches Bravo.
        waitTitles(0, "Bravo");
        // A Korean letter still being composed (no vowel yet) does not filter; a syllable does.
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("ㅂ");
        waitTitles(0, "Bravo");
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("바");
        // A syllable found in no title leaves the page empty.
        waitTitles(0);
        activity.findViewById(R.id.btnCancelSearch).performClick();
        // Cancelling the search restores the whole page, including the playing mark.
        waitTitles(0, "Charlie*", "Bravo");
    }

    @Test
    public void searchStaysFilteredWhenThePcSendsTheListAgain() {
        pc.content.videoList.addAll(Arrays.asList("C:\\v\\Alpha.mp4", "C:\\v\\Bravo.mp4", "C:\\v\\Charlie.mp4"));
        activity = screen(GomPlayerControlActivity.class, started, 2).get();
        waitTitles(0, "Alpha", "Bravo", "Charlie");
        activity.findViewById(R.id.btnSearch).performClick();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("r");
        // "r" matches Bravo and Charlie but not Alpha.
        waitTitles(0, "Bravo", "Charlie");
        // deleting a match makes the PC send the list again; the rebuilt page keeps the filter
        row(0, 0).findViewById(R.id.deleteIcon).performClick();
        // Row 0 of the filtered page is Bravo, so Bravo's path is sent.
        assertEquals("C:\\v\\Bravo.mp4", param(awaitCommand(pc, "removeplayitem", 1), "ppath"));
        pump(() -> pc.content.videoList.size() == 2);
        waitTitles(0, "Charlie");
    }

    @Test
    public void searchPanelStillWorksAfterThePlayerStopped() {
        PcStandIn.Player video = pc.player(PcStandIn.VIDEO);
        pc.content.videoList.add("C:\\v\\Alpha.mp4");
        activity = screen(GomPlayerControlActivity.class, started, 2).get();
        waitTitles(0, "Alpha");
        activity.findViewById(R.id.btnSearch).performClick();
        video.running = false;
        // A message that the player is not running leaves the pager with no pages and shows
        // pnlEmpty.
        pc.broadcast(pc.runMessage(video));
        pump(() -> activity.findViewById(R.id.pnlEmpty).getVisibility() == View.VISIBLE);
        // typing and back while the pager has no pages
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("a");
        activity.onBackPressed();
        // Back closes the search panel even though no page exists.
        assertEquals(View.GONE, activity.findViewById(R.id.pnlSearch).getVisibility());
    }

    @Test
    public void audioPlaylistsAreAddressedByTabAndIndexAndCanBeRenamedOrDeleted() {
        PcStandIn.Player audio = pc.player(PcStandIn.AUDIO);
        // Tab 0 already exists in pc.content, with the name Default. Road is added as tab 1.
        pc.content.audioTabs.get(0).items.addAll(Arrays.asList("C:\\m\\One.mp3", "C:\\m\\Two.mp3"));
        pc.content.audioTabs.add(new PcContent.Tab("Road"));
        pc.content.audioTabs.get(1).items.addAll(Arrays.asList("C:\\m\\Three.mp3", "C:\\m\\Four.mp3", "C:\\m\\Five.mp3"));
        activity = screen(GomAudioControlActivity.class, started, 2).get();
        TextView title = activity.findViewById(R.id.txtTitle);
        waitTitles(0, "One", "Two");
        assertEquals("Default", title.getText().toString());

        // btnNext moves the pager to the second list.
        activity.findViewById(R.id.btnNext).performClick();
        waitTitles(1, "Three", "Four", "Five");
        row(1, 2).performClick();
        // In audio mode a row click sets the PC's tabindex and playindex, here 1 and 2.
        pump(() -> audio.tabindex == 1 && audio.playindex == 2);
        waitTitles(1, "Three", "Four", "Five*");
        // The other list's rows carry no mark.
        assertEquals(Arrays.asList("One", "Two"), titles(0));

        drag(1, 0, 1);
        // The audio command gives the list (tabindex 1), the moved item (playindex 0) and its new
        // place (order 1).
        assertParams(awaitCommand(pc, "changeplayorder", 1), "tabindex", "1", "playindex", "0", "order", "1");
        // Row 1 is addressed by its new index once the PC's reordered list has arrived.
        pump(() -> pc.content.audioTabs.get(1).items.get(0).endsWith("Four.mp3") && page(1).adapter.getItem(1).playIndex == 1);
        // Row 1 is now Three, and it is removed by tabindex 1 and playindex 1.
        row(1, 1).findViewById(R.id.deleteIcon).performClick();
        assertParams(awaitCommand(pc, "removeplayitem", 1), "tabindex", "1", "playindex", "1");
        waitTitles(1, "Four", "Five");

        // Rename the second list, then delete it: the first one cannot be deleted once alone.
        title.performClick();
        ListView options = dialog("PlayListPagerFragment.PlayListEdit").getView().findViewById(R.id.listview);
        // A list that is not the only one offers two options: rename at position 0 and delete at
        // position 1.
        assertEquals(2, options.getCount());
        options.performItemClick(null, 0, 0);
        DialogFragment input = dialog("PlayListPagerFragment.EditPlayListName");
        ((EditText) input.getView().findViewById(R.id.editText)).setText("Drive");
        // button1 is the dialog's positive button. It sends renametab with the list's index and
        // the new name.
        input.getView().findViewById(android.R.id.button1).performClick();
        assertParams(awaitCommand(pc, "renametab", 1), "tabindex", "1", "name", "Drive");
        pump(() -> "Drive".equals(title.getText().toString()));

        title.performClick();
        options = dialog("PlayListPagerFragment.PlayListEdit").getView().findViewById(R.id.listview);
        options.performItemClick(null, 1, 1);
        // The delete option sends removetab for list 1, and the title goes back to Default.
        assertEquals("1", param(awaitCommand(pc, "removetab", 1), "tabindex"));
        pump(() -> "Default".equals(title.getText().toString()) && pc.content.audioTabs.size() == 1);
        title.performClick();
        options = dialog("PlayListPagerFragment.PlayListEdit").getView().findViewById(R.id.listview);
        // The last list left offers only one option.
        assertEquals(1, options.getCount());
    }

    /** Checks key/value pairs of a command's param object. */
    static void assertParams(JsonObject command, String... keyValues) {
        // Walks the arguments as key, value pairs. Each key is passed as the failure message, so a
        // mismatch names the parameter that failed.
        for (int k = 0; k < keyValues.length; k += 2) {
            assertEquals(keyValues[k], keyValues[k + 1], param(command, keyValues[k]));
        }
    }
}
