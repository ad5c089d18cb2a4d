package com.fenmevik.remote.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 앱 스토어의 상세 페이지를 엽니다.
 */
public class MarketUtils {
    /**
     * 스토어 상품 아이디를 모를 때 쓰는 값.
     */
    public static final String DEFAULT_ID = "0000000000";

    /**
     * @param packageName 앱 패키지
     * @param storeId     스토어 상품 아이디
     * @param source      유입 경로 (없으면 null)
     */
    public static void open(Context context, String packageName, String storeId, String source) {
        String url = "market://details?id=" + packageName;
        if (!StringUtils.isEmpty(source)) {
            url += "&referrer=" + Uri.encode("utm_source=" + source);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.log("MarketUtils", "no store for " + packageName + " (" + storeId + ")");
        }
    }
}
