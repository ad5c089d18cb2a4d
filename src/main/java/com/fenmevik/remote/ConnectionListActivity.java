/*
 * Hosts the PC list fragment on a screen that has an ad banner and two action-bar buttons. The
 * plus button opens AddActivity for a result, and the settings button opens SettingsActivity.
 * Results for REQUEST_ADD_BY_IP are passed to the fragment found by its tag. Back does not close
 * the screen directly: it shows an AdDialogFragment whose positive button finishes the activity,
 * and the same exitListener is attached again to a dialog found when the content view is rebuilt.
 */
package com.fenmevik.remote;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AdDialogFragment;
import com.fenmevik.remote.debug.AddActivity;

import java.util.ArrayList;

/**
 * PC 목록 화면. {@link ConnectionListFragment} 를 담고, 설정 화면과 IP 로 추가(디버그) 화면을 열며,
 * 뒤로 가기에서 종료를 묻습니다.
 */
public class ConnectionListActivity extends BaseActivity {
    /**
     * Lets onBackPressed and onCreateContentView find a dialog that is already showing, including
     * one the fragment manager brought back after recreation.
     */
    private static final String TAG_DIALOG_EXIT = "ConnectionListActivity.ExitDialog";
    /**
     * Package-visible so the list fragment can match the same request code when the result is
     * forwarded to it below.
     */
    static final int REQUEST_ADD_BY_IP = 5555;

    @Override
    protected boolean enableAdBanner() {
        return true;
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, ViewGroup contentView, int contentId) {
        setBackVisible(false);

        // The fragment is retained and restored by the fragment manager, so add it only once.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(contentId) == null) {
            fm.beginTransaction()
                    .replace(contentId, ConnectionListFragment.create(), ConnectionListFragment.TAG)
                    .commit();
        }

        // The listener is set in code, so a dialog found here after recreation is given
        // exitListener again; otherwise its positive button would not close the screen.
        AdDialogFragment dialog = (AdDialogFragment) fm.findFragmentByTag(TAG_DIALOG_EXIT);
        if (dialog != null) {
            dialog.setOnClickListener(exitListener);
        }
    }

    @Override
    protected ArrayList<ActionMenu> getActionMenus() {
        ArrayList<ActionMenu> menus = new ArrayList<>();
        menus.add(new ActionMenu(R.id.ab_menu_add, R.drawable.ic_plus));
        menus.add(new ActionMenu(R.id.ab_menu_settings, R.drawable.ic_settings_selector));
        return menus;
    }

    @Override
    protected void onActionMenuClicked(View v) {
        int id = v.getId();
        if (id == R.id.ab_menu_add) {
            startActivityForResult(new Intent(this, AddActivity.class), REQUEST_ADD_BY_IP);
        } else if (id == R.id.ab_menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Any other menu id, such as one the base class adds, goes to the base handler.
            super.onActionMenuClicked(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AddActivity is started here, so its result is handed to the list fragment that reads it.
        if (requestCode == REQUEST_ADD_BY_IP) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ConnectionListFragment.TAG);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Showing only when no dialog has the tag keeps repeated back presses from stacking exit
        // dialogs.
        if (fm.findFragmentByTag(TAG_DIALOG_EXIT) == null) {
            AdDialogFragment dialog = AdDialogFragment.newInstance();
            dialog.setOnClickListener(exitListener);
            dialog.show(fm, TAG_DIALOG_EXIT);
        }
    }

    /**
     * Every button dismisses the dialog, but only the positive one finishes the activity; any
     * other button returns to the list.
     */
    private final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the activity's simple class name through the application's Tracker on each resume.
        GRApplication.getInstance().getTracker().trackScreen(this);
    }
}
