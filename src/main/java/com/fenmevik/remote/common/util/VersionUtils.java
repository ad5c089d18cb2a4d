/*
 * Compares dotted version strings, checks which players the connected PC reported as installed,
 * takes the last name from a PC path, and formats durations as clock text or localized words.
 * isSupported reads the PCItem held by ConnectionManager and returns false while none is held.
 */
package com.fenmevik.remote.common.util;

import android.content.Context;

import com.fenmevik.remote.R;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;

import java.util.Locale;

/**
 * 버전 비교, PC 앱 설치 여부, 경로와 시간 표시 유틸리티.
 */
public class VersionUtils {

    /**
     * "1.6.2" 형식의 버전을 비교합니다. version 이 minimum 이상이면 true. 비어 있는 version 은 false.
     */
    public static boolean isVersionAtLeast(String version, String minimum) {
        if (StringUtils.isBlank(version)) return false;
        if (StringUtils.isBlank(minimum)) return true;
        String[] v = version.trim().split("\\.");
        String[] m = minimum.trim().split("\\.");
        // Missing or non-numeric parts count as 0, so "1.6" equals "1.6.0" and "1.10" beats "1.9";
        // the first differing part decides.
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            int a = i < v.length ? StringUtils.parseInt(v[i], 0) : 0;
            int b = i < m.length ? StringUtils.parseInt(m[i], 0) : 0;
            if (a != b) return a > b;
        }
        // Every part matched, so an equal version passes.
        return true;
    }

    /**
     * 연결된 PC 에 해당 플레이어가 설치되어 있는지 돌려줍니다 (로그인 응답의 gomplayerinstalled/gomaudioinstalled).
     */
    public static boolean isSupported(PlayerType app) {
        PCItem pcItem = ConnectionManager.getInstance().getPcItem();
        if (pcItem == null) return false;
        if (app == PlayerType.GOM_PLAYER) return pcItem.isGomPlayerInstalled;
        if (app == PlayerType.GOM_AUDIO) return pcItem.isGomAudioInstalled;
        // Player types other than the two checked are treated as available.
        return true;
    }

    /**
     * PC 경로(\ 또는 /)의 마지막 이름을 돌려줍니다.
     */
    public static String getFileName(String path) {
        if (path == null) return null;
        // Whichever separator comes last wins, so "C:\a/b.mp3" gives "b.mp3"; a path with no
        // separator comes back unchanged.
        int index = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * 초를 "mm:ss" 또는 "h:mm:ss" 로 표시합니다.
     */
    public static String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        // 3725 seconds gives 1:02:05 and 125 gives 02:05; Locale.US keeps ASCII digits.
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String formatTime(int seconds) {
        return formatTime((long) seconds);
    }

    /**
     * 초를 "1 hr 20 min" 처럼 글로 표시합니다.
     */
    public static String formatTime(Context context, int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(context.getString(R.string.hours_fmt, h));
        if (m > 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(context.getString(R.string.minutes_fmt, m));
        }
        // Seconds appear only when there are no hours, or when nothing else was added: 3600 gives
        // just the hours text, 0 gives the seconds text with 0.
        if ((h == 0 && s > 0) || sb.length() == 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(context.getString(R.string.seconds_fmt, s));
        }
        return sb.toString();
    }
}
