package com.duapps.ad;

/**
 * 视频播放状态的监听接口
 */
public interface DuAdMediaListener {

    /**
     * 视频播放
     */
    void onVideoPlay(DuAdMediaView duAdMediaView);

    /**
     * 视频播放过程回调
     *
     * @param pos 播放进度
     */
    void onVideoProgress(DuAdMediaView duAdMediaView, float pos);

    /**
     * 视频暂停
     */
    void onVideoPause(DuAdMediaView duAdMediaView);

    /**
     * 播放完成
     */
    void onVideoComplete(DuAdMediaView duAdMediaView);

    /**
     * 错误信息
     */
    void onVideoError(DuAdMediaView duAdMediaView);

    /**
     * 视频静音
     */
    void onVideoMute(DuAdMediaView mediaView);

    /**
     * 视频开声音
     */
    void onVideoUnmute(DuAdMediaView mediaView);

    /**
     * 视频加载完毕
     */
    void onVideoLoad(DuAdMediaView mediaView);
}
