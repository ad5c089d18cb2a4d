package com.fenmevik.remote.net.http;

/**
 * 광고 설치 로그 등 주어진 URL 을 GET 합니다. 일은 {@link AuthApi#requestUrl(String)} 이 합니다.
 */
public class GomAppApi {
    private static GomAppApi instance;

    public static GomAppApi getInstance() {
        if (instance == null) {
            synchronized (GomAppApi.class) {
                if (instance == null) {
                    instance = new GomAppApi();
                }
            }
        }
        return instance;
    }

    public void requestUrl(String url) {
        AuthApi.getInstance().requestUrl(url);
    }
}
