package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StorageUtils;
import com.fenmevik.remote.connection.ConnectionManager;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The snapshot tab (tab 3) of the video player screen against the PC stand-in, which draws a small
 * JPEG for each "capture" and sends it as the snapshot download.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotScreenTest {
    private PcStandIn pc;
    private GomPlayerControlActivity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = StorageUtils.getSnapshotDir();
        for (String name : new String[]{"1000.jpg", "2000.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
            }
        }
        pc = ControlTestSupport.startPc("1.6");
        ControlTestSupport.connect(pc);
        activity = Robolectric.buildActivity(GomPlayerControlActivity.class,
                GomPlayerControlActivity.createIntent(RuntimeEnvironment.getApplication(), 3)).setup().get();
    }

    @After
    public void tearDown() {
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    private RecyclerView grid() {
        RecyclerView list = activity.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** File names in the grid, in order. */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (Snapshot s : ((SnapshotListAdapter) grid().getAdapter()).getItems()) out.add(new File(s.path).getName());
        return out;
    }

    /** The grid cell of snapshot i (adapter position i + 1, after the header row). */
    private View cell(int i) {
        return grid().findViewHolderForAdapterPosition(i + 1).itemView;
    }

    private DialogFragment dialog(FragmentActivity a, String tag) {
        pump(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void captureAddsThePcImageAtTheTopAndTheGalleryViewsSavesAndDeletes() {
        assertEquals(List.of("2000.jpg", "1000.jpg"), names());

        activity.findViewById(R.id.btn_capture).performClick();
        String uid = param(awaitCommand(pc, "capture", 1), "fileuid");
        pump(() -> names().size() == 3);
        assertEquals(List.of(uid + ".jpg", "2000.jpg", "1000.jpg"), names());
        assertTrue(new File(dir, uid + ".jpg").length() > 100);
        assertEquals(View.GONE, activity.findViewById(R.id.view_global_progress).getVisibility());

        // Full screen view of the new image: save it to the pictures folder, then delete it.
        cell(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SnapshotPagerActivity pager = Robolectric.buildActivity(SnapshotPagerActivity.class, intent).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pager.findViewById(R.id.ab_menu_download).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SnapshotDownloadService.class, service).create().startCommand(0, 1);
        File saved = new File(StorageUtils.getDownloadDir(), uid + ".jpg");
        pump(saved::exists);

        pager.findViewById(R.id.ab_menu_delete).performClick();
        dialog(pager, "SnapshotPagerActivity.ConfirmDeleteDialog").getView().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, uid + ".jpg").exists());
        // Back from the full screen view, the grid is read again from the folder.
        shadowOf(activity).receiveResult(intent, 0, null);
        assertEquals(List.of("2000.jpg", "1000.jpg"), names());

        // Long press starts selecting; the checked images are deleted after confirming.
        cell(0).performLongClick();
        cell(1).performClick();
        activity.findViewById(R.id.btn_delete).performClick();
        dialog(activity, "SnapshotFragment.ConfirmDeleteDialog").getView().findViewById(android.R.id.button1).performClick();
        pump(() -> names().isEmpty());
        assertFalse(new File(dir, "1000.jpg").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }
}
