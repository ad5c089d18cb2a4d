/*
 * Shows a fixed install guide under its title. The confirm button only closes the screen, and each
 * resume logs the screen through the application's Tracker.
 */
package com.fenmevik.remote;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.remote.app.GRApplication;

/**
 * PC 쪽 프로그램을 설치하고 실행하는 방법을 알려주는 화면.
 */
public class InstallGuideActivity extends BaseActivity {

    /**
     * Takes no extras, so callers start the returned intent as it is.
     */
    public static Intent create(Context context) {
        return new Intent(context, InstallGuideActivity.class);
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, ViewGroup contentView, int contentId) {
        inflater.inflate(R.layout.act_install_guide, contentView, true);
        setTitle(R.string.install_guide_title);

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        GRApplication.getInstance().getTracker().trackScreen(this);
    }
}
