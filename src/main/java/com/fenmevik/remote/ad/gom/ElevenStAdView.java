/*
 * Shows a fixed promotional banner in a given container and offers static helpers that decide
 * whether the ad applies and that add a home-screen shortcut to a web gateway. The constructor
 * clears the container and shows the banner at once, and its lifecycle methods do nothing.
 * addShortcut uses the pinned-shortcut API on Android 8.0 and later, and the legacy launcher
 * install broadcast below that. Both shortcut paths mark the shortcut as added in AppSettings and
 * track a click event.
 */
package com.fenmevik.remote.ad.gom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.ads.AdContract;
import com.fenmevik.remote.ads.AdLogData;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.Random;

public class ElevenStAdView implements AdContract.AdLifecycle {

    private Context context;
    private ViewGroup container;

    private static String elevenstPackage = "com.elevenst";

    private static String elevenstUrl = "http://www.11st.co.kr/connect/Gateway.tmall?method=Xsite&tid=TRACKING_ID";

    private AdLogData logData = new AdLogData();

    public ElevenStAdView(Context context, FragmentManager fm, int type, ViewGroup container) {
        this.context = context;
        this.container = container;
        // Clearing the container first leaves the banner as its only child.
        container.removeAllViews();
        showBanner("ending");
    }

    private void showBanner(String placement) {
        logData.packageName = elevenstPackage;
        logData.adType = "shortcut";

        ImageView banner = new ImageView(context);
        // The ad background colour goes on the container, not on the image, so it fills the whole
        // area.
        container.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.color_ad_ending, context.getTheme()));

        container.addView(banner);
        container.setVisibility(View.VISIBLE);
        // Picasso loads the drawable in the background and sets it on the view when it is ready.
        Picasso.with(context).load(R.drawable.ad_shortcut_11st).into(banner);
        Logger.log("GomAd11st", "[sendLog] viewLog");

        GRApplication.getInstance().getTracker().trackEvent("11st", "show");
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void destroy() {

    }

    public static boolean isAdEnabled() {
        return AppSettings.getInstance().isElevenStAdEnabled();
    }

    public static boolean isAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            context.getPackageManager().getPackageInfo(elevenstPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSampled() {
        Random r = new Random();
        // nextInt(5) returns 0 to 4, so this is true about one time in five (20%).
        return r.nextInt(5) == 0;
    }

    public static void addShortcut(Context context) {
        Logger.log("GomAd11st", "add shortcut");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // If the launcher cannot pin shortcuts, nothing happens: no request, no settings flag
            // and no tracking.
            if (shortcutManager.isRequestPinShortcutSupported()) {

                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context, "shortcut_id_11st")
                                .setShortLabel(context.getString(R.string.app_11st))
                                .setLongLabel(context.getString(R.string.app_11st))
                                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_11st))
                                .setIntent(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(elevenstUrl)))
                                .build();

                // This only asks the launcher, which may prompt the user; the flag and event below
                // are recorded as soon as the request returns.
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);

                AppSettings.getInstance().setShortcutAdded();
                Logger.log("GomAd11st", "[sendLog] shortcutLog");
                GRApplication.getInstance().getTracker().trackEvent("11st", "click");
            }
        } else {
            Uri uri = Uri.parse(elevenstUrl);

            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);

            // Browser.EXTRA_APPLICATION_ID marks the URL as coming from this app, so a browser can
            // reuse one window for it.
            webIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, webIntent);

            shortcutIntent
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_11st));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(
                            context,
                            R.drawable.shortcut_11st
                    )
            );

            // Legacy launchers act on this broadcast; setting "duplicate" to false asks them not
            // to add a second copy.
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra("duplicate", false);
            context.sendBroadcast(shortcutIntent);

            AppSettings.getInstance().setShortcutAdded();
            Logger.log("GomAd11st", "[sendLog] shortcutLog");
            GRApplication.getInstance().getTracker().trackEvent("11st", "click");
        }
    }
}
