package com.fenmevik.remote.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenmevik.remote.ad.gom.PackageInstalledReceiver;

import com.fenmevik.remote.common.util.Logger;

/**
 * 앱 전체에서 쓰는 Application. {@link Tracker} 는 분석 서비스 없이 로그만 남깁니다.
 */
public class GRApplication extends Application {
    private static GRApplication instance;
    private final Tracker tracker = new Tracker();

    public static GRApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // From Android 8 a receiver in the manifest no longer gets PACKAGE_ADDED; one registered
        // while the app runs does.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(new PackageInstalledReceiver(), filter);
    }

    /**
     * 폰(최소 폭 600dp 미만)은 세로 고정.
     */
    public boolean getPortraitOnly() {
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * 화면과 이벤트 기록.
     */
    public static class Tracker {
        private static final String TAG = "Tracker";

        public void trackEvent(String category, String action) {
            Logger.log(TAG, "event " + category + "/" + action);
        }

        public void trackEvent(String category, String action, String label) {
            Logger.log(TAG, "event " + category + "/" + action + "/" + label);
        }

        public void trackScreen(Activity activity) {
            trackScreen(activity, activity.getClass().getSimpleName());
        }

        public void trackScreen(Activity activity, String name) {
            Logger.log(TAG, "screen " + name);
        }
    }
}
