package com.fenmevik.remote.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenmevik.remote.R;
import com.fenmevik.remote.ad.gom.PackageInstalledReceiver;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.PCItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SharedPreferences 기능을 제공합니다.
 */
public class AppPreferences {
    /**
     * 기본 GOM 플레이서 플레이어 코드
     */
    private static final int DEFAULT_APP_GOM_PLAYER_CODE = 1;
    /**
     * GOM 오디오 플레이어 코드
     */
    private static final int APP_GOM_AUDIO_CODE = 2;
    /**
     * 기본 포트 번호
     */
    private static final int DEFAULT_PORT = 9999;
    private static AppPreferences instance;

    /**
     * 설정 파일
     */
    protected final SharedPreferences preferences;

    protected AppPreferences() {
        // The "GRPrefs" file is private to the app.
        preferences = GRApplication.getInstance().getSharedPreferences("GRPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Created on the first call; every later call returns the same instance.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) instance = new AppSettings();
            }
        }
        return instance;
    }

    /**
     * 기기 아이디를 얻습니다. 없는 경우 기기 아이디를 생성하여 돌려줍니다.
     */
    public String getDeviceId(Context context) {
        // Generated once and committed synchronously. Later calls, across restarts as well, return
        // the same id until the preferences are cleared.
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();  // 새로운 기기 아이디 생성
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("deviceId", deviceId);
            editor.commit();
        }
        return deviceId;
    }

    private PCItem findDevice(List<PCItem> savedDevices, PCItem targetDevice) {
        PCItem deviceItem = null;
        // Matches by deviceId only. A target with a blank id never matches, so it cannot be
        // updated or removed, and each save adds it again.
        if (StringUtils.isBlank(targetDevice.deviceId)) return deviceItem;

        for (PCItem item : savedDevices) {
            if (!StringUtils.isBlank(item.deviceId) && targetDevice.deviceId.equals(item.deviceId)) {
                deviceItem = item;
                break;
            }
        }
        return deviceItem;
    }

    /**
     * 서버 포트 번호를 설정합니다.
     */
    public void setPort(int port) {
        // commit writes synchronously and blocks until the value is stored, as in every setter
        // here.
        preferences.edit().putInt("port", port).commit();
    }

    /**
     * 국가코드와 요청시간을 저장합니다.
     */
    public void setCheckIpInfo(long requestTime, String country) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("checkIPTime", requestTime);
        editor.putString("checkIPCountry", country);
        editor.commit();
    }

    /**
     * 광고 정보를 저장합니다.
     */
    public void setRequestedAdInfo(PackageInstalledReceiver.RequestedAdInfo adInfo) {
        // adInfo must be non-null, because its fields are read for the log before saving.
        Logger.log("GRPreferences", "setRequestedAdInfo : " + adInfo.packageName + " , " + adInfo.requested + " , " + adInfo.isInstalled);
        SharedPreferences.Editor editor = preferences.edit();
        String json = new Gson().toJson(adInfo);
        editor.putString("requestedAdInfo", json);
        editor.commit();
    }

    /**
     * 최근 기기 목록에서 {@link PCItem}을 제거합니다.
     *
     * @param deviceItem 제거할 PC 아이템
     */
    public void removeRecentDevice(PCItem deviceItem) {
        ArrayList<PCItem> savedDevices = getRecentDevices();

        // Only the first entry with the same deviceId is removed. Nothing is written when no entry
        // matches.
        PCItem willBeRemove = findDevice(savedDevices, deviceItem);
        if (willBeRemove != null) {
            savedDevices.remove(willBeRemove);
            saveRecentDevices(savedDevices);
        }
    }

    /**
     * 오픈했던 PC 정보를 저장합니다.
     *
     * @param pcItem       PC 아이템 정보
     * @param targetApp    실행 앱
     * @param screenIndex  스크린 인덱스
     */
    public void setRestoreItem(PCItem pcItem, GomApp targetApp, int screenIndex) {
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing removes only the PC item; the stored app and screen index remain. targetApp
        // must be non-null whenever pcItem is non-null.
        if (pcItem == null) {
            editor.remove("restorePcItem");
        } else {
            editor.remove("restorePcItem");
            editor.putString("restorePcItem", new Gson().toJson(pcItem));
            editor.putString("restoreTargetApp", targetApp.getKey());
            editor.putInt("restoreScreenIndex", screenIndex);
        }
        editor.commit();
    }

    /**
     * {@link PCItem}을 최근 기기 정보에 저장합니다.
     *
     * @param deviceItem    저장할 PC 아이템 정보
     * @param isManualInput 매뉴얼로 입력한 기기 여부
     */
    public void saveRecentDevice(PCItem deviceItem, boolean isManualInput) {
        ArrayList<PCItem> savedDevices = getRecentDevices();

        // 같은 기기 아이디가 있으면 정보를 갱신하고, 없으면 목록 맨 앞에 추가
        PCItem found = findDevice(savedDevices, deviceItem);
        // An existing entry keeps its position in the list; only a new device goes to the front.
        if (found != null) {
            found.name = deviceItem.name;
            // Manual input always overwrites the alias. Otherwise the alias is filled only when
            // blank, so an alias the user set survives.
            if (isManualInput) {
                found.alias = deviceItem.alias;
            } else if (StringUtils.isBlank(found.alias)) {
                // 별칭이 없는 경우 별칭 할당
                found.alias = deviceItem.alias;
            }

            found.ipAddress = deviceItem.ipAddress;
            found.port = deviceItem.port;
            found.deviceId = deviceItem.deviceId;
        } else {
            savedDevices.add(0, deviceItem);
        }
        saveRecentDevices(savedDevices);
    }

    /**
     * 기본 GOM 어플리케이션을 저장합니다.
     *
     * @param app GOM 플레이어 또는 GOM 오디오를 지정합니다.
     */
    public void setDefaultApp(GomApp app) {
        // null stores the GOM Player code. Enum values other than the two cases write nothing.
        if (app == null) {
            preferences.edit().putInt("defaultApp", DEFAULT_APP_GOM_PLAYER_CODE).commit();
        } else {
            switch (app) {
            case GOM_PLAYER:
                preferences.edit().putInt("defaultApp", DEFAULT_APP_GOM_PLAYER_CODE).commit();
                break;
            case GOM_AUDIO:
                preferences.edit().putInt("defaultApp", APP_GOM_AUDIO_CODE).commit();
                break;
            }
        }
    }

    /**
     * {@link PCItem} 목록을 SharedPreferences에 저장합니다.
     *
     * @param pcItems 저장할 PC 정보 목록
     */
    public void saveRecentDevices(ArrayList<PCItem> pcItems) {
        SharedPreferences.Editor editor = preferences.edit();
        // Replaces the whole list, stored as JSON under a single key.
        editor.putString("recent_devices", new Gson().toJson(pcItems));
        editor.commit();
    }

    /**
     * OverTurn 제어 사용 여부를 설정합니다.
     */
    public void setUseOverTurnControl(boolean enabled) {
        preferences.edit().putBoolean("useOverTurnControl", enabled).commit();
    }

    /**
     * 최근 접속한 기기 정보를 돌려줍니다.
     *
     * @return 최근 접속한 기기 목록
     */
    public ArrayList<PCItem> getRecentDevices() {
        // A new list is built on each call, so callers may modify it and then persist it with
        // saveRecentDevices.
        ArrayList<PCItem> savedDevices = new ArrayList<>();
        if (preferences.contains("recent_devices")) {
            String json = preferences.getString("recent_devices", null);
            if (!StringUtils.isBlank(json)) {
                savedDevices = new Gson().fromJson(json, new TypeToken<ArrayList<PCItem>>() {
                }.getType());
            } else {
                // A blank stored value is removed so later calls skip parsing it.
                preferences.edit().remove("recent_devices").commit();
            }
        }
        Logger.log("GRPreferences", "load recent :" + savedDevices.size());
        return savedDevices;
    }

    /**
     * 서버 포트 번호를 돌려줍니다.
     *
     * @return 서버 포트 번호. 기본값은 {@link #DEFAULT_PORT}입니다.
     */
    public int getPort() {
        return preferences.getInt("port", DEFAULT_PORT);
    }

    /**
     * 기본 코드번호를 돌려줍니다.
     */
    public int getDefaultAppCode() {
        return preferences.getInt("defaultApp", DEFAULT_APP_GOM_PLAYER_CODE);
    }

    /**
     * 저장된 플레이어 이름을 돌려줍니다.
     */
    public int getDefaultAppNameRes() {
        int code = getDefaultAppCode();
        // Any unknown stored code falls back to GOM Player, the same as getDefaultApp.
        if (code == DEFAULT_APP_GOM_PLAYER_CODE) {
            return R.string.gomplayer;
        } else if (code == APP_GOM_AUDIO_CODE) {
            return R.string.gomaudio;
        }
        return R.string.gomplayer;
    }

    /**
     * 기본 GOM 어플리케이션을 돌려줍니다. 기본 값은 {@link GomApp#GOM_PLAYER}입니다.
     *
     * @return GOM 플레이어 또는 GOM 오디오
     */
    public GomApp getDefaultApp() {
        int code = getDefaultAppCode();
        if (code == DEFAULT_APP_GOM_PLAYER_CODE) {
            return GomApp.GOM_PLAYER;
        } else if (code == APP_GOM_AUDIO_CODE) {
            return GomApp.GOM_AUDIO;
        }
        return GomApp.GOM_PLAYER;
    }

    /**
     * OverTurn 제어 사용 여부를 돌려줍니다.
     *
     * @return OverTurn 제어 사용 여부 (기본값 true)
     */
    public boolean isUseOverTurnControl() {
        return preferences.getBoolean("useOverTurnControl", true);
    }

    /**
     * 튜토리얼을 표시할지 여부를 돌려줍니다.
     */
    public boolean isShowTutorial() {
        return preferences.getBoolean("showTutorial", true);
    }

    /**
     * 튜토리얼을 더 이상 표시하지 않도록 합니다.
     */
    public void dismissTutorial() {
        preferences.edit().putBoolean("showTutorial", false).commit();
    }

    /**
     * 마우스 설명서를 표시할지 여부를 돌려줍니다.
     */
    public boolean isShowMouseGuide() {
        return preferences.getBoolean("showMouseGuide", true);
    }

    /**
     * 마우스 설명서를 더 이상 표시하지 않습니다.
     */
    public void dismissMouseGuide() {
        preferences.edit().putBoolean("showMouseGuide", false).commit();
    }

    /**
     * 권한 사용안내 항목을 보여줄지 여부를 돌려줍니다.
     */
    public boolean isShowPermissionUsage() {
        return preferences.getBoolean("showPermissionUsage", true);
    }

    /**
     * 권한 사용안내 항목을 더 이상 보여주지 않습니다.
     */
    public void dismissPermissionUsage() {
        preferences.edit().putBoolean("showPermissionUsage", false).commit();
    }

    /**
     * 이전에 연결된 PC 정보를 돌려줍니다. 이전에 연결된 PC 정보가 없는경우 null을 리턴합니다.
     */
    public PCItem getRestorePcItem() {
        PCItem pcItem = null;
        // null when nothing was saved or setRestoreItem was called with null.
        String json = preferences.getString("restorePcItem", null);
        if (json != null) {
            pcItem = new Gson().fromJson(json, PCItem.class);
        }
        return pcItem;
    }

    /**
     * 이전에 오픈한 앱 정보를 돌려줍니다.
     */
    public GomApp getRestoreTargetApp() {
        String jsonName = preferences.getString("restoreTargetApp", null);
        // Falls back to the default app when nothing is stored.
        if (StringUtils.isBlank(jsonName)) {
            return getDefaultApp();
        }
        return GomApp.fromKey(jsonName);
    }

    /**
     * 이전에 오픈한 화면 정보를 돌려줍니다.
     */
    public int getRestoreScreenIndex() {
        // 0 when nothing was stored.
        return preferences.getInt("restoreScreenIndex", 0);
    }

    /**
     * 저장된 국가 정보를 체크한 시간을 돌려줍니다.
     */
    public long getCheckIpTime() {
        // 0 means the country was never checked.
        return preferences.getLong("checkIPTime", 0);
    }

    /**
     * 디바이스의 국가코드를 반환합니다.
     */
    public String getCheckIpCountry() {
        return preferences.getString("checkIPCountry", "");
    }

    /**
     * 광고 설치 정보를 돌려줍니다.
     */
    public PackageInstalledReceiver.RequestedAdInfo getRequestedAdInfo() {
        // null when no ad info has been stored.
        PackageInstalledReceiver.RequestedAdInfo adInfo = null;
        String json = preferences.getString("requestedAdInfo", null);
        if (!StringUtils.isBlank(json)) {
            adInfo = new Gson().fromJson(json, PackageInstalledReceiver.RequestedAdInfo.class);
            Logger.log("GRPreferences", "getRequestedAdInfo : " + adInfo.packageName + " , " + adInfo.requested + " , " + adInfo.isInstalled);
        }
        return adInfo;
    }
}
