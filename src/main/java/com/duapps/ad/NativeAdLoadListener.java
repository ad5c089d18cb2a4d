package com.duapps.ad;

/**
 * 
 * Native ad loading listener to callback load/click event
 *
 */
public interface NativeAdLoadListener {

    /**
     * invoked when ad load finished
     *
     * @param ad: ad data
     */
    void onAdLoaded(AdData ad);

    /**
     * invoked when ad data loading Error
     *
     * @param ad: ad data
     * @param errno: error type
     */
    void onError(AdData ad, AdError errno);

    /**
     * invoked when the ad is clicked
     *
     * @param ad: clicked ad data
     */
    void onClick(AdData ad);
}
