package com.fenmevik.remote.common;

import android.content.Context;

import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.PlayerType;

/**
 * {@link AppPreferences} 의 새 이름. 같은 "GRPrefs" 저장소를 쓰므로 한 이름으로 쓴 값을 다른 이름으로 읽습니다.
 * {@link PlayerType} 과 {@link GomApp} 은 같은 키로 바꿉니다.
 */
public class AppSettings extends AppPreferences {
    /**
     * The one instance {@link AppPreferences#getInstance()} makes.
     */
    public static AppSettings getInstance() {
        return (AppSettings) AppPreferences.getInstance();
    }

    private static GomApp toGomApp(PlayerType type) {
        return type == null ? null : GomApp.fromKey(type.getKey());
    }

    private static PlayerType toPlayerType(GomApp app) {
        return app == null ? null : PlayerType.fromKey(app.getKey());
    }

    public void setDefaultApp(PlayerType type) {
        setDefaultApp(toGomApp(type));
    }

    public PlayerType getDefaultPlayerType() {
        return toPlayerType(getDefaultApp());
    }

    public void setRestoreInfo(PCItem pcItem, PlayerType targetApp, int screenIndex) {
        setRestoreItem(pcItem, toGomApp(targetApp), screenIndex);
    }

    public PlayerType getLastPlayerType() {
        return toPlayerType(getRestoreTargetApp());
    }

    /**
     * 바로가기 광고는 아직 바로가기를 추가하지 않았을 때만 보입니다.
     */
    public boolean isElevenStAdEnabled() {
        return !preferences.getBoolean("shortcutAdded", false);
    }

    public void setShortcutAdded() {
        preferences.edit().putBoolean("shortcutAdded", true).commit();
    }
}
