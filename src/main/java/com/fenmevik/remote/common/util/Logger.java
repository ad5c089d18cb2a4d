package com.fenmevik.remote.common.util;

import android.util.Log;

/**
 * 로그 출력. log 와 debug 는 같은 일을 합니다.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        log(tag, message);
    }
}
