package com.fenmevik.remote.common.m;

/**
 * 같은 일을 하는 {@link com.fenmevik.remote.common.util.StringUtils} 의 다른 이름.
 */
public class StringUtils extends com.fenmevik.remote.common.util.StringUtils {
}
