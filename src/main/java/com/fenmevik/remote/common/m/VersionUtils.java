package com.fenmevik.remote.common.m;

/**
 * 같은 일을 하는 {@link com.fenmevik.remote.common.util.VersionUtils} 의 다른 이름.
 */
public class VersionUtils extends com.fenmevik.remote.common.util.VersionUtils {
}
