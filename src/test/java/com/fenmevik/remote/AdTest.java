package com.fenmevik.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenmevik.remote.ad.gom.PackageInstalledReceiver;
import com.fenmevik.remote.common.AdDialogFragment;
import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.stubs.WebStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own ad glue: the house banner in BaseActivity screens, the exit confirmation on the PC
 * list, the install log of a recorded ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @Before
    public void fresh() throws Exception {
        // Singletons outlive one test's application, so without this reset an earlier test's
        // preferences or server APIs would carry over.
        NetTestSupport.freshSingletons();
        NetTestSupport.loopbackNetwork();
    }

    /**
     * A slot passes when it is visible and its first child is an image; what the image shows is
     * not checked.
     */
    private static void assertBanner(View slot) {
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(((ViewGroup) slot).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void screenWithBannerShowsTheHouseBanner() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertBanner(activity.findViewById(R.id.ad_banner));
    }

    private static AdDialogFragment exitDialog(FragmentActivity activity) {
        // The exit dialog is found by type, not by tag, so the first AdDialogFragment the manager
        // holds is returned; null once it has been dismissed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AdDialogFragment) return (AdDialogFragment) f;
        }
        return null;
    }

    @Test
    public void backOnPcListAsksToExitWithBanner() {
        FragmentActivity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
        list.onBackPressed();
        // The back press posts the dialog's showing to the main looper; idling makes it exist
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = exitDialog(list).getDialog();
        assertTrue(StartPathTest.showsText(dialog.getWindow().getDecorView(), list.getString(R.string.msg_finish)));
        assertBanner(((ViewGroup) dialog.findViewById(R.id.pnl_custom)).getChildAt(0));
        // one row of buttons, not the whole screen
        assertTrue(dialog.getWindow().getDecorView().getHeight() < list.getWindow().getDecorView().getHeight());

        // button2 is the negative button: the list must stay open and the dialog must be gone. The
        // second round presses button1, which finishes the list.
        dialog.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isFinishing());
        assertNull(exitDialog(list));

        list.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        exitDialog(list).getDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void installOfRecordedPackageSendsItsLogOnce() throws Exception {
        WebStandIn web = WebStandIn.shared();
        int before = web.count("GET /install");
        PackageInstalledReceiver.RequestedAdInfo info = new PackageInstalledReceiver.RequestedAdInfo();
        info.packageName = "com.example.shop";
        info.installLog = web.base() + "/install?ad=1";
        info.requested = System.currentTimeMillis();
        AppSettings.getInstance().setRequestedAdInfo(info);

        // The package URI names the same package as the recorded info, which is what makes the log
        // fire.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.shop"));
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GET /install?ad=1", web.await("GET /install", before + 1, 10000));
        assertTrue(AppSettings.getInstance().getRequestedAdInfo().isInstalled);

        RuntimeEnvironment.getApplication().sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(before + 1, web.count("GET /install"));
    }
}
