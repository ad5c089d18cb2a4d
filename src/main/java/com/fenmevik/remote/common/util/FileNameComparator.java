package com.fenmevik.remote.common.util;

import java.io.File;
import java.util.Comparator;

/**
 * Newest first: snapshot files are named by the time they were taken, so the larger name comes
 * first.
 */
public class FileNameComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        return f2.getName().compareTo(f1.getName());
    }
}
