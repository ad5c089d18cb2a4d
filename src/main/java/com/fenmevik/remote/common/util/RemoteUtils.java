package com.fenmevik.remote.common.util;

import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.PlayerType;

/**
 * 이전 이름. 일은 {@link VersionUtils} 가 합니다.
 */
public class RemoteUtils extends VersionUtils {

    public static boolean isAppInstalled(GomApp app) {
        return isSupported(PlayerType.fromKey(app.getKey()));
    }
}
