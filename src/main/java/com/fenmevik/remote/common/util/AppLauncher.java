package com.fenmevik.remote.common.util;

import android.content.Context;

/**
 * 이전 이름. 일은 {@link MarketUtils} 가 합니다.
 */
public class AppLauncher extends MarketUtils {

    public static void openStore(Context context, String packageName, String storeAppId) {
        open(context, packageName, storeAppId, null);
    }
}
