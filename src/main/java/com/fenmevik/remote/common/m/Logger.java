package com.fenmevik.remote.common.m;

/**
 * 같은 일을 하는 {@link com.fenmevik.remote.common.util.Logger} 의 다른 이름.
 */
public class Logger extends com.fenmevik.remote.common.util.Logger {
}
