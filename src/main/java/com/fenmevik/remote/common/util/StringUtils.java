/*
 * Null-tolerant emptiness checks, number parsing that falls back to a caller-given default, and a
 * helper that colors one range of a string.
 */
package com.fenmevik.remote.common.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 문자열 관련 유틸리티.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        // Trimming makes whitespace-only text blank, unlike isEmpty, which treats "  " as
        // non-empty.
        return text == null || text.trim().length() == 0;
    }

    /**
     * Parses a decimal int; null, blank or non-numeric text gives defaultValue.
     */
    public static int parseInt(String text, int defaultValue) {
        if (isBlank(text)) return defaultValue;
        try {
            // Trimming lets " 42 " parse as 42; "4x" throws NumberFormatException and yields
            // defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float toFloat(String text, float defaultValue) {
        if (isBlank(text)) return defaultValue;
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * text 의 start~end 구간을 color 로 강조합니다.
     */
    public static SpannableStringBuilder highlight(String text, int start, int end, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // start and end are char offsets with end exclusive; EXCLUSIVE_EXCLUSIVE keeps text later
        // inserted at either edge from taking the color.
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
