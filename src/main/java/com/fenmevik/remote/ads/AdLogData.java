package com.fenmevik.remote.ads;

/**
 * 광고 노출/클릭 로그에 쓰는 값.
 */
public class AdLogData {
    public String packageName;
    public String adType;
}
