/*
 * Checks where SplashActivity sends the user: to the tutorial on a first start and straight to the
 * connection list once the tutorial is dismissed. The first test then walks the tutorial to the
 * list and the list to settings. Each step builds the next activity from the intent the previous
 * one started, so the intent's extras reach the screen as they would in the app. nextScreen polls
 * for a started activity while the splash's network work runs on other threads, and showsText
 * searches visible views for a text. The rotation test holds the web calls on a latch so it can
 * recreate the splash mid-request.
 */
package com.fenmevik.remote;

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
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.stubs.WebStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/**
 * The start path: the launcher (splash) opens the tutorial on the first start and the PC list on
 * later starts; the tutorial's last page opens the PC list with its two empty sections.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Before
    public void fresh() throws Exception {
        NetTestSupport.freshSingletons();
        NetTestSupport.loopbackNetwork();
    }

    /** Waits (bounded) for the screen an activity starts; the splash's server calls fail here. */
    static Intent nextScreen(Activity activity) throws InterruptedException {
        // 600 tries of about 50 ms each give roughly 30 seconds before null is returned.
        for (int i = 0; i < 600; i++) {
            // Idling first handles results posted back to the main thread before the check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    static boolean showsText(View v, CharSequence text) {
        // Views that are not visible don't count, and their children are skipped with them.
        if (v.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares characters, so spans in the TextView's text don't stop a match.
        if (v instanceof TextView && text.toString().contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartShowsTutorialThenPcList() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself and clears the tutorial flag, so the next start skips the
        // tutorial.
        assertTrue(splash.isFinishing());
        assertFalse(AppPreferences.getInstance().isShowTutorial());

        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // There are eight pages, so index 7 is the last.
        assertEquals(8, pager.getAdapter().getCount());
        pager.setCurrentItem(7, false);
        shadowOf(Looper.getMainLooper()).idle();
        View launch = null;
        // Every page child of the pager has a btn_launch, and the loop keeps the one that is
        // visible.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(R.id.btn_launch);
            if (b.getVisibility() == View.VISIBLE) launch = b;
        }
        launch.performClick();
        next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(ConnectionListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        Activity list = Robolectric.buildActivity(ConnectionListActivity.class, next).setup().get();
        // An extra idle lets the list finish its first layout and empty-state texts before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        View root = list.getWindow().getDecorView();
        assertTrue(showsText(root, list.getString(R.string.connection_recent_empty)));
        assertTrue(showsText(root, list.getString(R.string.connection_searched_empty)));

        // Settings open from the list's action bar too, before any PC is connected.
        list.findViewById(R.id.ab_menu_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationWhileTheServersAreAskedStartsTheNextScreenOnce() throws Exception {
        WebStandIn web = WebStandIn.shared();
        // The latch holds the splash's server calls until released, so the recreate below happens
        // while they are in flight.
        web.hold = new CountDownLatch(1);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // recreate replaces the activity instance the way a rotation would.
        splash.recreate();
        web.hold.countDown();
        // splash.get() now returns the recreated instance, which must start the tutorial after the
        // latch opens.
        Intent next = nextScreen(splash.get());
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // About one more second of idling gives a duplicate start time to appear, and none may.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void laterStartGoesStraightToPcList() throws Exception {
        // Marks the tutorial as seen, as a finished first start would.
        AppPreferences.getInstance().dismissTutorial();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertNotNull(next);
        assertEquals(ConnectionListActivity.class.getName(), next.getComponent().getClassName());
    }
}
