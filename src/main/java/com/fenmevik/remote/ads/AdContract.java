package com.fenmevik.remote.ads;

/**
 * 광고 뷰가 화면의 생명주기를 따르기 위한 약속.
 */
public interface AdContract {

    interface AdLifecycle {
        void resume();

        void pause();

        void destroy();
    }
}
