package com.fenmevik.remote.common;

/**
 * {@link ConnectionObserver} 의 다른 이름.
 */
public interface ItemClickEventListener extends ConnectionObserver {
}
