package com.duapps.ad;

import com.duapps.ad.internal.config.AdConfig;

/**
 * 广告控制中心
 */
public interface AdController {

    /**
     * 设置广告的配置参数
     *
     * @param config
     *            广告参数
     */
    void setConfig(AdConfig config);

    /**
     * 加载广告
     */
    void load();

    /**
     * 处理异常
     */
    void handleError(AdError error);
}
