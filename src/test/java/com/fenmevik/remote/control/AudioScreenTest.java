package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.data.ImageContentState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.stubs.PcStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The audio player screen against the PC stand-in: repeat/shuffle, equalizer, adding to its
 * playlists, and the lyrics tab with album art.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PcStandIn pc;
    private PcStandIn.Player audio;
    private GomAudioControlActivity activity;

    @Before
    public void setUp() throws Exception {
        pc = ControlTestSupport.startPc("1.6");
        audio = pc.player(PcStandIn.AUDIO);
    }

    @After
    public void tearDown() {
        // ConnectionManager is a process-wide singleton, so it is closed here to keep one test's
        // connection from reaching the next test.
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    /**
     * Tab 0 is the file browser, tab 1 holds the repeat, shuffle and equalizer controls, and tab 3
     * is the lyrics tab.
     */
    private void open(int tab) {
        activity = ControlTestSupport.openScreen(pc, GomAudioControlActivity.class, tab);
    }

    /**
     * Reads the stored state again on every call, so a condition passed to pump sees each update
     * as it arrives.
     */
    private ImageContentState data() {
        return (ImageContentState) ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO);
    }

    /**
     * A DialogFragment is shown through a fragment transaction that runs later on the main looper,
     * so the lookup by tag waits until the fragment is attached.
     */
    private DialogFragment dialog(String tag) {
        pump(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Compares icons by the resource id Robolectric recorded when the drawable was inflated, not
     * by pixels.
     */
    private static int icon(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void repeatAndShuffleButtonsFollowThePc() {
        pc.content.repeat = "song";
        open(1);
        ImageButton repeat = activity.findViewById(R.id.btnRepeat);
        ImageButton shuffle = activity.findViewById(R.id.btnShuffle);
        pump(() -> icon(repeat) == R.drawable.ic_player_repeat_one_details);

        repeat.performClick();
        // The last argument says which occurrence of the command to wait for, so a later wait for
        // the same command passes 2, 3 and so on.
        awaitCommand(pc, "repeat", 1);
        pump(() -> icon(repeat) == R.drawable.ic_player_repeat_details);
        repeat.performClick();
        pump(() -> icon(repeat) == R.drawable.ic_player_repeat_all_details && "all".equals(pc.content.repeat));

        shuffle.performClick();
        awaitCommand(pc, "shuffle", 1);
        pump(() -> icon(shuffle) == R.drawable.ic_player_shuffle_on_details);
    }

    @Test
    public void equalizerListShowsThePcPresetsAndChoosingOneReachesIt() {
        open(1);
        // Clicks only once the PC's preset list has reached the client, because the dialog is
        // filled from it.
        pump(() -> data().eqPresets != null);
        View equalizer = activity.findViewById(R.id.btn_equalizer);
        assertTrue(!equalizer.isSelected());

        equalizer.performClick();
        String tag = "GomAudioAdvancedControlFragment.EqualizerDialog";
        ListView list = dialog(tag).getView().findViewById(R.id.listview);
        // Five rows: an "off" row first, then the PC's presets, with "Rock" at row 2.
        assertEquals(5, list.getCount());
        assertEquals(activity.getString(R.string.cf_eq_off), list.getItemAtPosition(0));
        assertEquals("Rock", list.getItemAtPosition(2));
        list.performItemClick(null, 2, 2);
        JsonObject set = awaitCommand(pc, "seteqpreset", 1);
        // The "off" row shifts the numbering, so row r is sent as preset r-1. Row 2 goes out as
        // "1", and row 0 ("off") goes out as "-1" below.
        assertEquals("1", param(set, "presetindex"));
        assertEquals("Rock", param(set, "name"));
        pump(() -> "Rock".equals(data().eqPreset) && data().isEqOn);

        // Opened again, the dialog marks the preset the PC reported.
        pump(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        equalizer.performClick();
        list = dialog(tag).getView().findViewById(R.id.listview);
        // The reopened dialog checks the row of the preset the PC reported, which here is row 2
        // ("Rock").
        assertEquals(2, list.getCheckedItemPosition());
        list.performItemClick(null, 0, 0);
        assertEquals("-1", param(awaitCommand(pc, "seteqpreset", 2), "presetindex"));
        pump(() -> pc.content.eqName == null && !data().isEqOn);

        activity.findViewById(R.id.btn_speed).performClick();
        // Only checks that the speed dialog appears.
        dialog("AdvancedControlFragment.SpeedDialog");
        activity.findViewById(R.id.btn_mute).performClick();
        awaitCommand(pc, "mute", 1);
        // The mute button is selected only after the PC's state reports mute.
        pump(() -> data().isMuted && activity.findViewById(R.id.btn_mute).isSelected());
    }

    /** Opens the files tab on a music folder holding one song; returns the file list. */
    private RecyclerView openSongFolder() throws Exception {
        File media = tmp.newFolder("Music");
        new File(media, "song.mp3").createNewFile();
        pc.content.mediaRoot = media;
        open(0);
        // The add-to-playlist dialog lists these playlists, so the test waits until they have
        // arrived.
        pump(() -> data().playLists != null);
        RecyclerView files = activity.findViewById(R.id.list);
        // The music root row is labelled with the app's localized title, so the test looks it up
        // through the string resource.
        pump(() -> BrowseScreenTest.row(files, activity.getString(R.string.title_music)) != null);
        BrowseScreenTest.row(files, activity.getString(R.string.title_music)).performClick();
        pump(() -> BrowseScreenTest.row(files, "song.mp3") != null);
        return files;
    }

    @Test
    public void addingAFileAsksWhichPlaylistsOrMakesANewOne() throws Exception {
        RecyclerView files = openSongFolder();

        BrowseScreenTest.row(files, "song.mp3").findViewById(R.id.btnAddPlaylist).performClick();
        DialogFragment select = dialog("AddToPlayListAction.PlayListDialog");
        ListView lists = select.getView().findViewById(R.id.listview);
        // Two rows: a "new playlist" row at 0 and the one existing tab. Row r stands for tab index
        // r-1, so row 1 sends "0".
        assertEquals(2, lists.getCount());
        View ok = select.getView().findViewById(android.R.id.button1);
        // OK stays disabled until a playlist row is checked.
        assertTrue(!ok.isEnabled());
        lists.performItemClick(null, 1, 1);
        assertTrue(ok.isEnabled());
        ok.performClick();
        JsonObject add = awaitCommand(pc, "addtoplaylist", 1);
        // The tab indices go out as a JSON array of strings.
        assertEquals("[\"0\"]", add.getAsJsonObject("param").get("tabindices").toString());
        pump(() -> pc.content.audioTabs.get(0).items.size() == 1);

        // A new playlist: the PC opens the tab and the dialog lists it.
        pump(() -> activity.getSupportFragmentManager().findFragmentByTag("AddToPlayListAction.PlayListDialog") == null);
        BrowseScreenTest.row(files, "song.mp3").findViewById(R.id.btnAddPlaylist).performClick();
        select = dialog("AddToPlayListAction.PlayListDialog");
        ListView lists2 = select.getView().findViewById(R.id.listview);
        lists2.performItemClick(null, 0, 0);
        DialogFragment input = dialog("AddToPlayListAction.NewPlayListDialog");
        ((EditText) input.getView().findViewById(R.id.editText)).setText("Road");
        input.getView().findViewById(android.R.id.button1).performClick();
        assertEquals("Road", param(awaitCommand(pc, "opentab", 1), "name"));
        // The dialog that is already open gains the row for "Road" once the PC answers opentab. As
        // the third row (row 2), it maps to tab index "1".
        pump(() -> lists2.getCount() == 3);
        lists2.performItemClick(null, 2, 2);
        select.getView().findViewById(android.R.id.button1).performClick();
        assertEquals("[\"1\"]", awaitCommand(pc, "addtoplaylist", 2).getAsJsonObject("param").get("tabindices").toString());
        pump(() -> pc.content.audioTabs.get(1).items.size() == 1);
    }

    @Test
    public void aNamelessNewTabFromThePcLeavesNewPlaylistsWorking() throws Exception {
        RecyclerView files = openSongFolder();
        BrowseScreenTest.row(files, "song.mp3").findViewById(R.id.btnAddPlaylist).performClick();
        ListView lists = dialog("AddToPlayListAction.PlayListDialog").getView().findViewById(R.id.listview);

        // Counted while the dialog is open, so both broadcasts below arrive while it is showing.
        int before = data().playLists.size();
        pc.broadcast(PcStandIn.message("opentab", PcStandIn.AUDIO));
        pc.broadcast(PcStandIn.param(PcStandIn.message("opentab", PcStandIn.AUDIO), "name", "Mix"));
        // The two opentab broadcasts, one without a name and one named "Mix", add two rows to the
        // open dialog but only one entry to the stored playlists.
        pump(() -> lists.getCount() == before + 2);
        assertEquals(before + 1, data().playLists.size());
        // Even after the nameless tab, row 0 still opens the new-playlist input, and the name
        // typed there still goes out in opentab.
        lists.performItemClick(null, 0, 0);
        DialogFragment input = dialog("AddToPlayListAction.NewPlayListDialog");
        ((EditText) input.getView().findViewById(R.id.editText)).setText("Road");
        input.getView().findViewById(android.R.id.button1).performClick();
        assertEquals("Road", param(awaitCommand(pc, "opentab", 1), "name"));
    }

    /** Lyric lines shown by the lyrics tab; the marked (current) line gets a "*". */
    private String lyrics() {
        // Idles the main looper so pending updates run. It then lays the list out 20000 pixels
        // tall so that every lyric line gets a child view, because a RecyclerView only makes views
        // for rows that fit. The result reads, for example, "a|b*|c|".
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txt_lyrics);
            sb.append(t.getText()).append(t.isSelected() ? "*" : "").append('|');
        }
        return sb.toString();
    }

    @Test
    public void lyricsAndAlbumArtOfThePlayingSongFollowThePc() {
        // The player is not running, so the tab shows its launch button. The song "Moon" is given
        // a 30-second duration.
        audio.running = false;
        audio.title = "Moon";
        audio.duration = 30;
        pc.content.lyricsServerFlag = "old";
        open(3);
        Button launch = activity.findViewById(R.id.btn_launch);
        pump(() -> launch.getVisibility() == View.VISIBLE);

        launch.performClick();
        awaitCommand(pc, "run", 1);
        assertTrue(param(awaitCommand(pc, "lyricsyncupdate", 1), "serverflag") == null);
        pump(() -> lyrics().startsWith("Moon 가사 1|Moon 가사 2|"));
        assertEquals(View.GONE, launch.getVisibility());

        audio.pos = 12;
        pc.broadcast(pc.stateMessage(audio));
        pump(() -> lyrics().contains("Moon 가사 3*|"));
        audio.pos = 22;
        pc.broadcast(pc.stateMessage(audio));
        pump(() -> lyrics().contains("Moon 가사 5*|") && !lyrics().contains("가사 3*"));
        audio.pos = 29;
        pc.broadcast(pc.stateMessage(audio));
        pump(() -> lyrics().endsWith("Moon 가사 6*|"));
        audio.pos = 0;
        pc.broadcast(pc.stateMessage(audio));
        pump(() -> lyrics().startsWith("Moon 가사 1*|"));

        // Album art is asked for when the tab opens and again for each new song.
        ImageView art = activity.findViewById(R.id.img_bg);
        // Art appears once the PC has sent a thumbnail, and the album-art effect layer is then
        // shown.
        pump(() -> art.getDrawable() != null && data().thumbnail != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effect_albumart).getVisibility());
        // Counts the requests so far, so that a change of title must bring exactly one more.
        int asked = pc.count("albumart");
        audio.title = "Sun";
        pc.broadcast(pc.stateMessage(audio));
        awaitCommand(pc, "albumart", asked + 1);

        // The PC has no lyrics for a song without a title: "no lyrics".
        audio.title = "";
        // A run message with an empty title stands for a new song that has no lyrics.
        pc.broadcast(pc.runMessage(audio));
        // The list is empty and the empty view is shown in its place.
        pump(() -> lyrics().isEmpty() && activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_lyrics), ((TextView) activity.findViewById(R.id.txt_empty)).getText().toString());
    }
}
