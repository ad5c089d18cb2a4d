package com.fenmevik.remote.common;

/**
 * 입력값 검증을 위한 메서드를 제공합니다.
 */
public interface Validator {

    /**
     * 입력값이 유효한지 검증합니다. 유효한 입력값인 경우 true, 유효하지 않으면 false를 돌려줍니다.
     *
     * @return 입력값의 유효성 여부
     */
    boolean isValid();
}
