package com.fenmevik.remote.ad;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.fenmevik.remote.ad.gom.ElevenStAdView;
import com.fenmevik.remote.ads.AdContract;

/**
 * 배너 자리(type 1: 화면 배너, 2: 종료 대화상자)에 자체 배너 {@link ElevenStAdView} 를 보여 주고,
 * pause/destroy 를 넘겨 줍니다. 광고 네트워크는 쓰지 않습니다.
 */
public class AdBannerHolder {
    private final Context context;
    private final FragmentManager fragmentManager;
    private final int type;
    private final ViewGroup container;
    private AdContract.AdLifecycle adView;

    public AdBannerHolder(Context context, FragmentManager fragmentManager, int type, ViewGroup container) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.type = type;
        this.container = container;
    }

    /**
     * 배너를 (다시) 보여 줍니다.
     */
    public void load() {
        if (adView != null) {
            adView.destroy();
        }
        adView = new ElevenStAdView(context, fragmentManager, type, container);
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
