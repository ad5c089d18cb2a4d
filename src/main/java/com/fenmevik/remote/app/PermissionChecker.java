package com.fenmevik.remote.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for one runtime permission at a time; the rationale text is shown when the user has refused
 * before or refuses now.
 */
public class PermissionChecker {
    private static final int REQUEST_CODE = 7001;

    private Activity activity;
    private int rationaleRes;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when the permission is already granted; otherwise asks for it and returns false.
     */
    public boolean checkPermission(int rationaleRes, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        this.rationaleRes = rationaleRes;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationaleRes, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, rationaleRes, Toast.LENGTH_LONG).show();
        }
    }
}
