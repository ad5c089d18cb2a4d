/*
 * Drives the player screen's snapshot tab against a PC run inside the test, with two small JPEGs
 * written to the snapshot folder before the screen opens. Helpers read the gallery through its
 * adapter after idling the main looper and forcing a layout, and open the full-screen pager from
 * the intent the grid starts. Started services are not run by Robolectric, so they are run by
 * hand. Each test needs setUp's connection and folder state, and tearDown closes the shared
 * connection manager and stops the PC.
 */
package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StorageUtils;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.SocketConnection;
import com.fenmevik.remote.connection.socket.download.BinaryDownloader;
import com.fenmevik.remote.control.snapshot.Snapshot;
import com.fenmevik.remote.control.snapshot.SnapshotDownloadService;
import com.fenmevik.remote.control.snapshot.SnapshotListAdapter;
import com.fenmevik.remote.control.snapshot.SnapshotPagerActivity;
import com.fenmevik.remote.stubs.PcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The snapshot tab (tab 3) of the video player screen against the PC stand-in, which draws a small
 * JPEG for each "capture" and sends it as the snapshot download.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotScreenTest {
    /**
     * NEW's number is larger, so the newest-first gallery lists it before OLD, giving the expected
     * order NEW, OLD.
     */
    private static final String OLD = "1700000001000.jpg", NEW = "1700000002000.jpg";
    private PcStandIn pc;
    private GomPlayerControlActivity activity;
    private File dir;
    private Intent pagerIntent;

    @Before
    public void setUp() throws Exception {
        // Files written here exist before the screen is built, so its first listing already holds
        // both.
        dir = StorageUtils.getSnapshotDir();
        // Two earlier snapshots, named by the time they were taken as the app names them.
        for (String name : new String[]{OLD, NEW}) {
            ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name));
        }
        pc = ControlTestSupport.startPc("1.6");
        // The last argument is the tab index, and 3 is the snapshot tab.
        activity = ControlTestSupport.screen(GomPlayerControlActivity.class, ControlTestSupport.connect(pc), 3).get();
    }

    @After
    public void tearDown() {
        // The connection manager is a shared instance, so it is closed here so that the next test
        // does not inherit this test's connection.
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    /**
     * Idling first applies posted adapter changes. Measuring and laying out at a fixed 1080 by
     * 4000 then binds view holders, which findViewHolderForAdapterPosition needs because an unlaid
     * RecyclerView has none.
     */
    private RecyclerView grid() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** File names in the grid, in order. */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        // Reads the adapter's items rather than the folder, so the result shows what the screen
        // holds even after files change on disk.
        for (Snapshot s : ((SnapshotListAdapter) grid().getAdapter()).getItems()) out.add(new File(s.path).getName());
        return out;
    }

    /** The grid cell of snapshot i (adapter position i + 1, after the header row). */
    private View cell(int i) {
        return grid().findViewHolderForAdapterPosition(i + 1).itemView;
    }

    /** The button of tab i in the tab bar. */
    private View tab(int i) {
        // Tab i is child i of the tab bar, so tab(1) is the advanced tab and tab(3) the snapshot
        // tab.
        return ((ViewGroup) activity.findViewById(R.id.pnlMenu)).getChildAt(i);
    }

    /** Taps snapshot i and builds the full screen view it asks for. */
    private SnapshotPagerActivity openPager(int i) {
        cell(i).performClick();
        // The click only records the request for a result. The intent is kept so that
        // receiveResult can later answer that same request.
        pagerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SnapshotPagerActivity.class, pagerIntent).setup().get();
    }

    /** One touch event at x, ms after the gesture's start. */
    private static void touch(View v, int action, float x, int ms) {
        long t = SystemClock.uptimeMillis();
        // Both the down time and the event time start from now, so ms only shifts the event time.
        // y is fixed at 100 and meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, action, x, 100, 0));
    }

    /** Runs the save service with the request the screen started, as the system would. */
    private SnapshotDownloadService runDownloadService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run a started service, so the last recorded service intent is run
        // with flags 0 and start id 1. The test then waits until the service stops itself.
        SnapshotDownloadService service = Robolectric.buildService(SnapshotDownloadService.class, intent).create().startCommand(0, 1).get();
        pump(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private DialogFragment dialog(FragmentActivity a, String tag) {
        // Waits until the fragment with that tag exists before returning it, since the dialog is
        // added after the click.
        pump(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void captureFromTheHeaderAndTheAdvancedTabLandsInTheGallery() {
        activity.findViewById(R.id.btn_capture).performClick();
        // The file uid the app sends with the command names the file, so uid.jpg is expected first
        // in the gallery, ahead of the earlier two.
        String uid = param(awaitCommand(pc, "capture", 1), "fileuid");
        pump(() -> names().size() == 3);
        assertEquals(List.of(uid + ".jpg", NEW, OLD), names());
        // More than 100 bytes shows that the downloaded image was written, not just an empty file
        // created.
        assertTrue(new File(dir, uid + ".jpg").length() > 100);
        assertEquals(View.GONE, activity.findViewById(R.id.view_global_progress).getVisibility());

        // The advanced tab's button: its image is in the gallery when the snapshot tab opens again.
        tab(1).performClick();
        // Idling lets the advanced tab's views appear before its capture button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.capture).performClick();
        String uid2 = param(awaitCommand(pc, "capture", 2), "fileuid");
        pump(() -> new File(dir, uid2 + ".jpg").exists());
        // Returning to the snapshot tab rereads the folder, so the second capture appears in front
        // of the first.
        tab(3).performClick();
        assertEquals(List.of(uid2 + ".jpg", uid + ".jpg", NEW, OLD), names());
    }

    @Test
    public void galleryListsTheJpegsNewestFirstWithThumbnails() {
        assertEquals(List.of(NEW, OLD), names());
        ImageView thumb = cell(0).findViewById(R.id.img_item);
        // Picasso hands decoded images over in batches, 200 ms apart.
        pump(() -> {
            // Each round moves the main looper's clock 200 ms so that the next batch is delivered.
            // The loop ends once the first cell has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return thumb.getDrawable() != null;
        });
    }

    @Test
    public void fullScreenPagesTogglesFullScreenAndDeleteAsksFirst() {
        // Index 1 is OLD, so the pager opens on page 1.
        SnapshotPagerActivity pager = openPager(1);
        ViewPager viewPager = pager.findViewById(R.id.pager);
        assertEquals(1, viewPager.getCurrentItem());
        // A down and an up at the same x with no time between is a tap, which hides the action bar
        // and sets the window to full screen.
        touch(viewPager, MotionEvent.ACTION_DOWN, 100, 0);
        touch(viewPager, MotionEvent.ACTION_UP, 100, 0);
        assertEquals(View.GONE, pager.findViewById(R.id.actionbar).getVisibility());
        assertTrue((pager.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // A swipe to the right shows the newer one.
        touch(viewPager, MotionEvent.ACTION_DOWN, 20, 0);
        // The finger moves right from x 20 to 250 over 50 ms. That pages back to item 0, the newer
        // NEW.
        touch(viewPager, MotionEvent.ACTION_MOVE, 120, 20);
        touch(viewPager, MotionEvent.ACTION_MOVE, 250, 40);
        touch(viewPager, MotionEvent.ACTION_UP, 250, 50);
        assertEquals(0, viewPager.getCurrentItem());

        pager.findViewById(R.id.ab_menu_delete).performClick();
        // button1 is the dialog's positive button, so this confirms the delete of the page shown,
        // NEW.
        dialog(pager, "SnapshotPagerActivity.ConfirmDeleteDialog").getView().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, NEW).exists());
        // Back from the full screen view, the grid is read again from the folder.
        shadowOf(activity).receiveResult(pagerIntent, 0, null);
        assertEquals(List.of(OLD), names());
    }

    @Test
    public void saveCopiesAfterThePermissionAndMultiSelectSavesOrDeletesSeveral() {
        // Opens NEW, the only file the first save should copy.
        SnapshotPagerActivity pager = openPager(0);
        pager.findViewById(R.id.ab_menu_download).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(pager).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission the save only asks for it, so no service has been started yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pager.findViewById(R.id.ab_menu_download).performClick();
        SnapshotDownloadService service = runDownloadService();
        assertTrue(new File(StorageUtils.getDownloadDir(), NEW).exists());
        assertFalse(new File(StorageUtils.getDownloadDir(), OLD).exists());
        // After the copy, the first broadcast asks the media scanner to scan the saved file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Long press starts selecting; the checked images are saved, then deleted after confirming.
        cell(0).performLongClick();
        // The long press checks NEW and this click adds OLD. NEW is already in the download
        // folder, so the new check is on OLD.
        cell(1).performClick();
        activity.findViewById(R.id.btn_download).performClick();
        runDownloadService();
        assertTrue(new File(StorageUtils.getDownloadDir(), OLD).exists());
        cell(0).performLongClick();
        cell(1).performClick();
        activity.findViewById(R.id.btn_delete).performClick();
        dialog(activity, "SnapshotFragment.ConfirmDeleteDialog").getView().findViewById(android.R.id.button1).performClick();
        // Waits until the adapter is empty, then checks that the folder is also empty and that the
        // empty view shows.
        pump(() -> names().isEmpty());
        assertEquals(0, dir.list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void progressGoesAwayWhenTheImageCannotBeWrittenAndTheNextCaptureStillArrives() throws Exception {
        // The snapshot folder is gone and a file stands in its place, so the image cannot be written.
        for (File f : dir.listFiles()) f.delete();
        // A plain file now stands at the folder's path, so the capture cannot be saved there.
        assertTrue(dir.delete() && dir.createNewFile());
        final boolean[] shown = {false};
        ConnectionManager.getInstance().addDownloadListener(new SocketConnection.DownloadListener() {
            @Override public void onDownloadPrepared(BinaryDownloader d) {
            }

            @Override public void onDownloadStarted(BinaryDownloader d) {
                // Records whether the global progress was shown when the download began, so the
                // later wait checks that it was first shown and then hidden.
                shown[0] = activity.findViewById(R.id.view_global_progress).getVisibility() == View.VISIBLE;
            }

            @Override public void onDownloaded(boolean completed, BinaryDownloader d) {
            }
        });
        activity.findViewById(R.id.btn_capture).performClick();
        awaitCommand(pc, "capture", 1);
        pump(() -> shown[0] && activity.findViewById(R.id.view_global_progress).getVisibility() == View.GONE);
        // The files are already deleted, so this only shows that the adapter gained no entry for
        // the failed capture.
        assertEquals(List.of(NEW, OLD), names());
        // The failed image's bytes were read off, so the connection still carries the next one.
        assertTrue(dir.delete() && dir.mkdir());
        activity.findViewById(R.id.btn_capture).performClick();
        awaitCommand(pc, "capture", 2);
        // With the folder back, the second capture adds one entry to the two the adapter still
        // holds.
        pump(() -> names().size() == 3);
    }

    @Test
    public void uncheckingTheLastSelectedImageEndsSelecting() {
        cell(0).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_capture).isEnabled());
        // Clicking the only checked cell unchecks it, which ends selecting: the delete button
        // hides and capture works again.
        cell(0).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_delete).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_capture).isEnabled());
    }

    @Test
    public void aCheckStaysWithItsImageWhenAnEarlierImageIsRemoved() {
        cell(1).performLongClick();
        SnapshotListAdapter adapter = (SnapshotListAdapter) grid().getAdapter();
        // Removing NEW shifts OLD from position 1 to 0. The checked item is still OLD, so checks
        // follow items rather than positions.
        adapter.remove(adapter.getItem(0));
        assertEquals(new File(dir, OLD).getAbsolutePath(), adapter.getCheckedItems().get(0).path);
    }
}
