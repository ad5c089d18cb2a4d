package com.duapps.ad;

/**
 * 广告事件回调的接口
 */
public interface AdEventListener {

    /**
     * 请求成功返回时的回调
     */
    void onAdReceive();

    /**
     * 请求失败时调用的回调
     *
     * @param error 错误码，具体参考{@link AdError}
     */
    void onAdFail(int error);

    /**
     * 在广告数据成功展现后的回调
     */
    void onAdPresent();

    /**
     * 广告被点击时的回调
     */
    void onAdClicked();

    /**
     * 广告数据关闭回调
     */
    void onAdDismissed();
}
