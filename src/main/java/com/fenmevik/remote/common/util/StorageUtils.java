package com.fenmevik.remote.common.util;

import android.os.Environment;

import com.fenmevik.remote.app.GRApplication;

import java.io.File;

/**
 * Folders for snapshot images: the app's private folder the SNAPSHOT downloads are written to,
 * and the public pictures folder they are saved to.
 */
public class StorageUtils {

    public static File getSnapshotDir() {
        File dir = new File(GRApplication.getInstance().getFilesDir(), "snapshot");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getDownloadDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PC Remote");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
