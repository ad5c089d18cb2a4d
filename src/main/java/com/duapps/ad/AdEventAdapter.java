/*
 * Gives the click, present and dismiss callbacks default bodies that only log, so a subclass
 * overrides just the events it handles.
 */
package com.duapps.ad;

import com.duapps.ad.base.LogHelper;

/**
 * 设置广告事件的监听接口适配器，方便开发者只选择设置需要监听的事件
 */
public abstract class AdEventAdapter implements AdEventListener{
    /**
     * Taken from this class, so calls that reach these defaults from any subclass log under the
     * same tag.
     */
    private static final String TAG = AdEventAdapter.class.getSimpleName();
 
    @Override
    public void onAdClicked() {
        LogHelper.log(TAG, "onAdClicked method is called!");
    }

    @Override
    public void onAdPresent() {
        LogHelper.log(TAG, "onAdPresent method is called!");
    }
 
    @Override
    public void onAdDismissed() {
        LogHelper.log(TAG, "onAdDismissed method is called!");
    }
}
