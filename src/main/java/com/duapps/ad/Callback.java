/*
 * Internal callback reporting that something opened or closed.
 */
package com.duapps.ad;

/**
 * 内部使用的callback接口
 */
public interface Callback {

    void onOpen();

    void onClose();
}
