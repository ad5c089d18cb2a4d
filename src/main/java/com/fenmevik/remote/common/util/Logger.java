/*
 * Writes debug-level messages to the Android log; a null message is logged as the text "null".
 */
package com.fenmevik.remote.common.util;

import android.util.Log;

/**
 * 로그 출력.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
