/*
 * Hosts the mouse guide. It reads the keyboard icon offset from the intent built by create,
 * defaulting to 0, and hands it to a MouseGuideFragment that fills the content area.
 */
package com.fenmevik.remote.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenmevik.remote.app.GRApplication;

public class MouseGuideActivity extends AppCompatActivity  {

    private int keyboardIconMarginTop;

    public static Intent create(Context packageContext, int keyboardIconMarginTop) {
        Intent intent = new Intent(packageContext, MouseGuideActivity.class);
        intent.putExtra("keyboardIconMarginTop", keyboardIconMarginTop);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            keyboardIconMarginTop = intent.getIntExtra("keyboardIconMarginTop", 0);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag first keeps a recreated activity from adding a second
        // copy, since the FragmentManager restores the earlier one.
        Fragment fragment = fragmentManager.findFragmentByTag(MouseGuideFragment.TAG);
        if (fragment == null) {
            fragment = MouseGuideFragment.create(keyboardIconMarginTop);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(android.R.id.content, fragment, MouseGuideFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GRApplication.getInstance().getTracker().trackScreen(this);
    }
}
