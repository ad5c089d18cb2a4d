/*
 * Runs the app from its launcher intent inside Robolectric and follows it screen by screen. build
 * creates and idles each activity, show prints its visible texts and saves a PNG per window, and
 * waitForNextScreen polls for the intent the screen starts. The tutorial is paged to its last page
 * and its launch button tapped, and the connection list ends the run after a three-second pause
 * and a second snapshot. Polling idles the main looper in 50 ms steps while sleeping on the wall
 * clock, so app timers and background threads move together.
 */
package com.fenmevik.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: runs the app in Robolectric (its host) from the launcher activity
 * of the manifest and follows each screen it opens, printing the screen's visible texts and
 * saving a PNG of it under target/start-app/. It does the host's part only: the device network
 * is loopback (127.0.0.1/255.0.0.0, so the PC search broadcast goes to 127.255.255.255), and on
 * the tutorial it pages to the end like a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The upper bound for one screen to start the next, since the splash may wait on server calls
     * first.
     */
    private static final long SCREEN_WAIT_MS = 30000;
    /**
     * The startapp.out system property can move the output folder.
     */
    private final File outDir = new File(System.getProperty("startapp.out", "target/start-app"));
    /**
     * Shared by every print call, so file names sort in capture order: 01-…, 02-….
     */
    private int shot = 0;

    @Test
    public void start() throws Exception {
        NetTestSupport.freshSingletons();
        NetTestSupport.loopbackNetwork();
        Context context = RuntimeEnvironment.getApplication();
        outDir.mkdirs();

        // The manifest's launcher activity, so the run starts where a user's launch would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = build(launch);
        // Each pass shows one screen, and the loop ends when a screen opens nothing within
        // SCREEN_WAIT_MS or the connection list is reached.
        while (activity != null) {
            show(activity);
            if (activity instanceof TutorialActivity) {
                pageThroughTutorial(activity);
            } else if (activity instanceof ConnectionListActivity) {
                // The list searches for PCs; give answers on loopback a moment, then show it again.
                waitFor(3000, null);
                show(activity);
                return;
            }
            Intent next = waitForNextScreen(activity);
            if (next == null) {
                System.out.println("== no further screen opened by " + activity.getClass().getSimpleName());
                return;
            }
            activity = build(next);
        }
    }

    private Activity build(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity up to resumed and visible, so its views have sizes for drawing.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void pageThroughTutorial(Activity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The loop starts at 1 because page 0 is already showing, and without smooth scrolling
        // each page settles in one idle.
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(activity);
        View launch = null;
        // Keeping the last visible match picks the launch button of the page on screen, because
        // collect skips pager pages that are off screen.
        for (View v : visibleViews(activity.getWindow().getDecorView())) {
            if (v.getId() == R.id.btn_launch) launch = v;
        }
        // The last tutorial page is expected to show a btn_launch view, and the cast and click
        // rely on it.
        System.out.println("== tap: " + ((TextView) launch).getText());
        launch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitForNextScreen(Activity activity) throws Exception {
        // A one-element array lets the lambda hand back the intent it consumed.
        final Intent[] next = new Intent[1];
        // The assignment inside the check matters: getNextStartedActivity consumes the intent, so
        // the one found must be kept from that same call.
        waitFor(SCREEN_WAIT_MS, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private interface Check {
        boolean done();
    }

    private void waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // With a null check the loop runs for the full time, which is how the connection list gets
        // its fixed pause.
        while (System.currentTimeMillis() < end) {
            // The app's clock runs with the wall clock (animations such as the banner's fade-in).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (check != null && check.done()) return;
            // Sleeping lets work off the main looper, such as network replies, make progress
            // between idles.
            Thread.sleep(50);
        }
    }

    /** Prints the visible texts of the activity and of its open dialogs, and saves a PNG of each. */
    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        print(name, activity.getWindow().getDecorView());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    // A dialog has its own window, so it gets its own decor view for texts and its
                    // own PNG.
                    print(name + " / dialog " + f.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                }
            }
        }
    }

    private void print(String title, View root) throws Exception {
        // The counter is raised before use, so the first file is 01, and each run of
        // non-alphanumerics becomes one underscore: "X / dialog Y" gives "X_dialog_Y".
        File png = new File(outDir, String.format("%02d-%s.png", ++shot, title.replaceAll("[^A-Za-z0-9]+", "_")));
        System.out.println("== screen: " + title + "  (" + png.getPath() + ")");
        for (View v : visibleViews(root)) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("   " + ((TextView) v).getText());
            }
        }
        // A view that was never laid out has size 0, but createBitmap needs at least 1×1.
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static List<View> visibleViews(View root) {
        List<View> list = new ArrayList<>();
        collect(root, list);
        return list;
    }

    private static void collect(View v, List<View> list) {
        // A view that is not visible drops its whole subtree, so nothing below it is collected.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getParent() instanceof ViewPager) {
            // Only the page on screen counts.
            ViewPager pager = (ViewPager) v.getParent();
            // A pager page is on screen when its left edge equals the pager's scroll offset; other
            // pages and their children are skipped.
            if (v.getLeft() != pager.getScrollX()) return;
        }
        list.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), list);
        }
    }
}
