package com.fenmevik.remote.common.util;

/**
 * 이전 이름. 일은 {@link VersionUtils} 가 합니다.
 */
public class RemoteUtils extends VersionUtils {
}
