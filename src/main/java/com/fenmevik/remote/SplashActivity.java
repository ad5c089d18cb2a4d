/*
 * A startup screen that reads the app version, sends a launch log on a fresh start and checks the
 * installed version against the server's minimum before moving on. A country lookup is cached in
 * preferences with its time; while that cache is under a day old and holds a country, the lookup
 * is skipped. Network callbacks do nothing visible once the activity is finishing or destroyed.
 * The next screen is the tutorial if it is still pending, otherwise the connection list, and an
 * outdated version instead gets an update prompt whose exits open the store or quit.
 */
package com.fenmevik.remote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AlertDialogBuilder;
import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.MarketUtils;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.data.info.CountryInfo;
import com.fenmevik.remote.data.info.VersionInfo;
import com.fenmevik.remote.net.ResultListener;
import com.fenmevik.remote.net.http.AuthApi;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {
    // 하루에 한번 체크한다.
    private static final long UPDATE_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * Null when the package lookup fails; it is then appended to the log URL as "null" and passed
     * to the version comparison.
     */
    private String appVersion;

    /**
     * The tutorial is marked dismissed once it is launched, so it shows only on the first run;
     * finish drops the splash from the back stack.
     */
    private void proceedToNextScreen() {
	if (AppPreferences.getInstance().isShowTutorial()) {
	    Intent intent = TutorialActivity.createIntent(this, true);
	    startActivity(intent);
	    AppPreferences.getInstance().dismissTutorial();
	} else {
	    Intent intent = new Intent(this, ConnectionListActivity.class);
	    startActivity(intent);
	}

	finish();
    }

    private void sendLaunchLog() {
	String lang = null;
	Locale locale = getResources().getConfiguration().locale;
	String shortLang = locale.getLanguage();

	// Maps the language code: Korean gives 1, Japanese gives 2, any other gives 3.
	if (shortLang.equalsIgnoreCase("ko")) {
	    lang = "1";
	} else if (shortLang.equalsIgnoreCase("ja")) {
	    lang = "2";
	} else {
	    lang = "3";
	}

	// The device id, app version, OS release and language code are the only parts of the query
	// that vary.
	StringBuilder builder = new StringBuilder("https://applog.example/?guid=");
	builder.append(AppPreferences.getInstance().getDeviceId(this)).append("&command=1&smbcmd=1&appcode=17&type=11&OS=3&appver=").append(appVersion);
	builder.append("&dver=").append(Build.VERSION.RELEASE).append("&lang=").append(lang);
	String url = builder.toString();

	Logger.log("SplashActivity", "send log : " + url);
	// No callback is passed, so startup does not wait for the log request.
	AuthApi.getInstance().requestUrl(url);
    }

    /**
     * Cancelling the update prompt, for example with back, closes the splash without going on.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	@Override
	public void onCancel(DialogInterface dialog) {
	    GRApplication.getInstance().getTracker().trackEvent("update", "cancel");
	    if (!isFinishing()) {
		finish();
	    }
	}
    };

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    GRApplication.getInstance().getTracker().trackEvent("update", "ok");
	    if (!isFinishing()) {
		// Opens the store page for this package and finishes, so the outdated app does not go on.
		MarketUtils.open(SplashActivity.this, getPackageName(), "STORE_APP_ID", null);
		finish();
	    }
	}
    };

    private void checkVersion() {
	long now = System.currentTimeMillis();
	long updateTime = AppPreferences.getInstance().getCheckIpTime();
	String country = AppPreferences.getInstance().getCheckIpCountry();

	// Example: updateTime one hour ago with a stored country gives 3,600,000 ms, under the
	// 86,400,000 ms interval, so the lookup is skipped. A zero time or empty country forces a
	// fetch, and Math.abs also counts a clock moved back by less than a day as fresh.
	if (updateTime != 0 && !StringUtils.isEmpty(country) && Math.abs(now - updateTime) < UPDATE_INTERVAL_MS) {
	    checkForUpdate();
	} else {
	    fetchConfig();
	}
    }

    private class ConfigCallback implements ResultListener<CountryInfo> {

	@Override
	public void onResult(CountryInfo result) {
	    // When the screen is closing (or destroyed, e.g. by a rotation) or the result is missing,
	    // the cache is cleared so the next launch fetches again.
	    if (isFinishing() || isDestroyed()) {
		AppPreferences.getInstance().setCheckIpInfo(0, "");
	    } else {
		if (result == null) {
		    checkForUpdate();
		    AppPreferences.getInstance().setCheckIpInfo(0, "");
		} else {
		    // Only a non-null result is cached with the current time, so checkVersion skips the
		    // lookup for the next day.
		    AppPreferences.getInstance().setCheckIpInfo(System.currentTimeMillis(), result.country);
		    checkForUpdate();
		}
	    }
	}

	@Override
	public void onFailure() {
	    // The cache is cleared even while finishing; otherwise startup goes on to the version
	    // check despite the failed lookup.
	    AppPreferences.getInstance().setCheckIpInfo(0, "");
	    if (!isFinishing() && !isDestroyed()) {
		checkForUpdate();
	    }
	}
    }

    private void fetchConfig() {
	AuthApi.getInstance().requestIpCheck(new ConfigCallback());
    }

    private void checkForUpdate() {
	AuthApi.getInstance().requestAuth(new UpdateCheckCallback());
    }

    private class UpdateCheckCallback implements ResultListener<VersionInfo> {

	@Override
	public void onResult(VersionInfo result) {
	    if (!isFinishing() && !isDestroyed()) {
		// A missing version answer lets the user go on instead of being blocked.
		if (result == null) {
		    proceedToNextScreen();
		} else {
		    if (!StringUtils.isEmpty(result.minVer)) {
			// When isVersionAtLeast(appVersion, minVer) is false, the user is held at the update
			// prompt. Both of its exits finish the splash.
			if (!VersionUtils.isVersionAtLeast(appVersion, result.minVer)) {
			    new AlertDialogBuilder(SplashActivity.this).setTitle(R.string.alert)
				    .setMessage(R.string.alert_update)
				    .setPositiveButton(R.string.ok, okListener)
				    .setOnCancelListener(cancelListener)
				    .getDialog().show();
			} else {
			    proceedToNextScreen();
			}
		    } else {
			proceedToNextScreen();
		    }
		}
	    }
	}

	@Override
	public void onFailure() {
	    // A failed version check also goes on, so a network failure does not leave the user stuck
	    // on the splash.
	    if (!isFinishing() && !isDestroyed()) {
		proceedToNextScreen();
	    }
	}

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.act_splash);
	if (GRApplication.getInstance().getPortraitOnly()) {
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	try {
	    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    appVersion = packageInfo.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}

	// savedInstanceState is non-null on recreation, such as after rotation, so the launch log goes
	// out only on a fresh start, while checkVersion runs on every creation.
	if (savedInstanceState == null) {
	    sendLaunchLog();
	}

	checkVersion();
    }

    @Override
    protected void onResume() {
	super.onResume();
	GRApplication.getInstance().getTracker().trackScreen(this);
    }
}
