/*
 * Matches package-install broadcasts against the ad install request stored in AppSettings. If the
 * package matches and the request is under a day old, it sends that ad's install log URL once and
 * saves the record as installed.
 */
package com.fenmevik.remote.ad.gom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.net.http.AuthApi;

public class PackageInstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        Logger.log("PackageInstalledReceiver", this + intent.getAction());

        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            RequestedAdInfo info = AppSettings.getInstance().getRequestedAdInfo();
            if (info == null)
                return;

            // The data URI has the form "package:<name>", and its scheme-specific part is the bare
            // name.
            String packageName = intent.getData().getSchemeSpecificPart();
            packageName = packageName.replace("package:", "");

            if (StringUtils.isEmpty(packageName))
                return;

            if (!packageName.equals(info.packageName))
                return;

            // A saved installed flag stops the log from being sent twice.
            if (info.isInstalled)
                return;

            // The window is 1000*60*60*24 = 86,400,000 ms, or 24 hours. abs() keeps a clock set
            // backwards from giving a negative age.
            long expiry = Math.abs(System.currentTimeMillis() - info.requested);
            if (expiry < 1000 * 60 * 60 * 24 && !StringUtils.isEmpty(info.installLog)) {
                Logger.log("GomAd", "[sendLog] installLog : " + info.installLog);
                AuthApi.getInstance().requestUrl(info.installLog);
                info.isInstalled = true;
                AppSettings.getInstance().setRequestedAdInfo(info);
            }
        }
    }

    @Keep
    public static class RequestedAdInfo {
        public String packageName;
        public String installLog;
        public boolean isInstalled;
        /**
         * Epoch milliseconds, compared with System.currentTimeMillis() above.
         */
        public long requested;

    }
}
