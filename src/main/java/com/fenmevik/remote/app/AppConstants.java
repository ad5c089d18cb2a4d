package com.fenmevik.remote.app;

/**
 * Playback speed steps offered by the speed dialog in coarse mode: the video player's rate as a
 * multiple, the audio player's in hundredths (100 = normal speed).
 */
public class AppConstants {
    public static final float[] SPEED_UNIT_SET = {0.25f, 0.5f, 0.8f, 1.0f, 1.2f, 1.5f, 2.0f, 4.0f};

    public static final float[] SPEED_UNIT_SET_AUDIO = {10f, 50f, 80f, 100f, 120f, 150f, 200f};
}
