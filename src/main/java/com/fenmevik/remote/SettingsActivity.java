/*
 * Shows settings as a single fragment in BaseActivity's content area, with the ad banner turned
 * on, no menu buttons and a settings title, and it reports each resume to the app's tracker.
 */
package com.fenmevik.remote;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fenmevik.remote.app.GRApplication;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {

    @Override
    protected boolean enableAdBanner() {
	return true;
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, ViewGroup contentView, int contentId) {
	FragmentManager fm = getSupportFragmentManager();
	// After recreation the fragment manager restores the old fragment, so a new one is added only
	// on first creation, which avoids a duplicate.
	Fragment fragment = fm.findFragmentById(R.id.content);

	if (fragment == null) {
	    fragment = SettingsFragment.create();

	    FragmentTransaction ft = fm.beginTransaction();
	    ft.replace(R.id.content, fragment);
	    ft.commit();
	}
    }

    @Override
    protected ArrayList<ActionMenu> getActionMenus() {
	return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Runs after super.onCreate has found titleView; setTitle(int) passes the text on to
	// BaseActivity's setTitle(CharSequence).
	setTitle(R.string.settings);
    }

    @Override
    protected void onResume() {
	super.onResume();
	GRApplication.getInstance().getTracker().trackScreen(this);
    }
}
