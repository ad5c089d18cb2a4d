/*
 * Exercises SettingsActivity with no PC connected, checking that each setting lands in the
 * singleton stores the rest of the app reads and that each link row starts the right intent. open
 * resets the singletons and the loopback network and builds a fresh activity, and tests that
 * rebuild the activity check that a value survives into a new screen. click idles the main looper
 * after each tap, so dialogs, preference writes and started activities are in place before the
 * test inspects them.
 */
package com.fenmevik.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.PlayerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings jobs that need no PC: default player, search port, tilt option, links, version line.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity activity;

    @Before
    public void open() throws Exception {
        NetTestSupport.freshSingletons();
        NetTestSupport.loopbackNetwork();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog(String tag) {
        // The fragment for the tag must exist; the cast and getDialog are applied to the lookup
        // result directly.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultPlayerIsStoredAndShownAgain() {
        click(R.id.settings_default);
        ListView list = dialog("SettingsFragment.SelectAppDialog").findViewById(R.id.listview);
        // Position 1 of the app list is the audio player, as the assertions below read back.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Stored once, read under both names: the next connection opens the audio player.
        assertEquals(PlayerType.GOM_AUDIO, AppSettings.getInstance().getDefaultPlayerType());
        assertEquals(GomApp.GOM_AUDIO, AppPreferences.getInstance().getDefaultApp());
        assertEquals(activity.getString(R.string.gomaudio), text(R.id.settings_default_text_app));

        // A new activity reads the stored value, so the label shows the choice without the dialog.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.gomaudio), text(R.id.settings_default_text_app));
    }

    private void enterPort(String port) {
        click(R.id.settings_port);
        Dialog d = dialog("SettingsFragment.InputPortDialog");
        ((EditText) d.findViewById(R.id.editText)).setText(port);
        d.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void portInRangeIsStoredOtherEntriesKeepTheOld() {
        // A fresh store shows 9999 before any entry.
        assertEquals("9999", text(R.id.settings_port_text));
        enterPort("20000");
        // The PC search reads the port under the older name.
        assertEquals(20000, AppPreferences.getInstance().getPort());
        assertEquals("20000", text(R.id.settings_port_text));

        // The entries 1023, 49152 and the empty one are each refused, so the stored port and the
        // label both stay at 20000.
        enterPort("1023");
        enterPort("49152");
        enterPort("");
        assertEquals(20000, AppPreferences.getInstance().getPort());
        assertEquals("20000", text(R.id.settings_port_text));
    }

    @Test
    public void tiltOptionIsWhatTheControlScreenReads() {
        // The tilt option starts on, and each checkbox click flips the value that AppSettings
        // reports.
        assertTrue(AppSettings.getInstance().isUseOverTurnControl());
        click(R.id.settings_default_checkbox);
        assertFalse(AppSettings.getInstance().isUseOverTurnControl());
        click(R.id.settings_default_checkbox);
        assertTrue(AppSettings.getInstance().isUseOverTurnControl());
    }

    private Intent started() {
        // Consumes the started intent, so each link check sees only the intent its own click
        // produced.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirPages() {
        click(R.id.all_open_source_notice);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(activity.getString(R.string.url_open_source_notice), open.getDataString());

        click(R.id.all_privacy_notice);
        assertEquals(activity.getString(R.string.url_privacy_policy), started().getDataString());

        click(R.id.settings_promo_audio);
        assertTrue(started().getDataString().startsWith("market://details?id="));

        click(R.id.all_tutorial);
        Intent tutorial = started();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The default is true, so false means the extra was present and set to false for a
        // tutorial opened from settings.
        assertFalse(tutorial.getBooleanExtra("launchMain", true));
    }

    @Test
    public void countryRowOnlyForKrAndVersionLine() {
        // Without stored country info the country-specific row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_promo_gomtv).getVisibility());
        // The version line shows the build's version name with its code in brackets.
        assertEquals("1.0.0 (1)", text(R.id.app_version));

        // Storing "kr" with the current time, then building a new activity, makes the row visible.
        AppPreferences.getInstance().setCheckIpInfo(System.currentTimeMillis(), "kr");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_promo_gomtv).getVisibility());
    }
}
