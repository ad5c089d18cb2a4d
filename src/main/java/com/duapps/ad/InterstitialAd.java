/*
 * Shows one interstitial ad in a popup over an Activity, in a NORMAL card layout or a SCREEN
 * full-screen layout. The constructor wires an AdData loader to loadListener, which caches a
 * loaded ad in cachedAd only if it has an image URL and forwards results to the AdEventListener.
 * Callers go load, then show: show builds the popup once through createPopup, then registerView
 * fills and sizes the image, media and icon views by style, orientation and ad channel, and clears
 * cachedAd so the next show needs a fresh load. dismiss and the popup's dismiss listener both null
 * popupWindow, so a later show builds a new popup; destroy releases the loader and the Activity.
 */
package com.duapps.ad;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.base.AdLog;
import com.duapps.ad.base.image.BitmapUtils;
import com.duapps.ad.base.image.ImageLoadListener;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.internal.utils.AdUtils;
import com.duapps.ad.interstitial.InterstitialPopup;
import com.duapps.ad.interstitial.RoundImageView;
import com.duapps.ad.stats.AdStats;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

/**
 * 插屏广告对外api
 */
public class InterstitialAd {
    private static final String TAG = InterstitialAd.class.getSimpleName();
    private Activity activity;
    private Style style;
    private int placementId;
    // 只缓存1条
    private AdData cachedAd;
    /**
     * Does the actual fetching for this placement; created once in the constructor and released in
     * destroy.
     */
    private AdData loader;
    /**
     * Null whenever no popup is live; createPopup only builds one while this is null, and both
     * dismiss paths reset it.
     */
    private InterstitialPopup popupWindow;
    /**
     * May be null or set at any time; every call site checks it for null before calling.
     */
    private AdEventListener listener;
    /** 图片的radius 像素 */
    private int radiusPx;
    /** 记录是否icon隐藏的标记 */
    private boolean iconHidden;

    /**
     * Receives the loader's results; it is the only place that fills cachedAd, and registerView is
     * the only place that empties it.
     */
    private NativeAdLoadListener loadListener = new NativeAdLoadListener() {

        @Override
        public void onAdLoaded(AdData ad) {
            // A null ad, or one without an image URL, is reported as failure 1001 and is not
            // cached, because registerView always requests the main image.
            if (ad != null && !TextUtils.isEmpty(ad.getImageUrl())) {
                // A newer successful load replaces any ad still cached, since only one is kept.
                cachedAd = ad;
                if (listener != null) {
                    listener.onAdReceive();
                }
            } else {
                AdLog.debug(TAG, "load ad failed, errorcode(1001), ad.getImageUrl() : "
                        + (ad == null ? null : ad.getImageUrl()));

                if (listener != null) {
                    listener.onAdFail(1001);
                }
            }
        }

        @Override
        public void onClick(AdData ad) {
            // Clicks reported by the loader for the shown ad are forwarded as onAdClicked.
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onError(AdData ad, AdError error) {
            // The loader's own error code is passed through to the listener unchanged.
            AdLog.debug(TAG, "load ad failed, errorcode(" + error.getErrorCode() + ")!");

            if (listener != null) {
                listener.onAdFail(error.getErrorCode());
            }
        }
    };

    public InterstitialAd(Activity activity, int placementId, Style style) {
        // Convenience form that requests at most one ad per load.
        this(activity, placementId, 1, style);
    }

    /**
     * 
     * @param activity 创建采用的Activity
     * @param placementId 广告位ID
     * @param count 每次请求返回的最大广告数
     * @param style 插屏广告的样式
     */
    public InterstitialAd(Activity activity, int placementId, int count, Style style) {
        this.activity = activity;
        this.placementId = placementId;
        this.style = style;

        String placement;
        // The placement name depends only on the style: SCREEN uses interstitial_screen, any other
        // value, including null, uses interstitial.
        if (style == Style.SCREEN) {
            placement = "interstitial_screen";
        } else {
            placement = "interstitial";
        }

        // Each InterstitialAd builds its own loader here rather than taking one from
        // AdLoaderCache.
        loader = new AdData(this.activity, placementId, count, placement);
        loader.setAdListener(loadListener);
        // The 5 dp value goes through AdUtils.dipToPx and is used as the blur radius in both image
        // callbacks of registerView.
        radiusPx = AdUtils.dipToPx(this.activity, 5f);
    }


    /**
     * 加载广告，已有缓存时直接回调，结果通过listener返回
     */
    public void load() {
        // A cached ad is reported at once with no new request; the cache only empties after
        // registerView has presented it.
        if (cachedAd != null) {
            if (listener != null) {
                listener.onAdReceive();
            }
        } else {
            // Without a cached ad the result arrives later, asynchronously, through loadListener.
            loader.load();
        }
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * 显示广告，必须在load成功后执行，否则show无效
     */
    public void show() {
        // A missing or finishing Activity cannot host the popup, so any existing popup is torn
        // down and the listener hears nothing.
        if (null == activity || activity.isFinishing()) {
            dismiss();
            return;
        }
        // 不允许展示时只做统计
        if (!AdUtils.canShow(activity)) {
            // The cached ad stays in place and the listener gets no callback here, so a later show
            // can still present it.
            AdStats.reportNotShown(activity, placementId);
            return;
        }

        try {
            // Calling show before a successful load, or a second time after the ad was presented,
            // reports failure 1001.
            if (cachedAd == null) {
                AdLog.debug(TAG, "show ad with no cached ad found!");
                // ad not exist
                if (listener != null) {
                    listener.onAdFail(1001);
                }

                return;
            }

            /*********** 创建pop并控件了广告展示数据 *******/
            createPopup();
            // Must follow createPopup, because registerView reads popupWindow's content view; an
            // undismissed popup is reused rather than rebuilt.
            registerView(cachedAd);


            // 展示
            popupWindow.show();
            if (listener != null) {
                listener.onAdPresent();
            }
        } catch (Exception e) {
            AdLog.debug(TAG, "show ad with exception! e.getMessage : " + e.getMessage());
            if (listener != null) {
                listener.onAdFail(1001);
            }
        }
    }

    /**
     * dismiss 的时候，销毁整个弹出上
     */
    public void dismiss() {
        // Nulling the field even when the popup is not showing makes the next show build a fresh
        // one.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    /**
     * 执行之后，整个InterstitialAd有可能不能再使用了。
     */
    public void destroy() {
        // The loader is released first; once activity is nulled, a later show only calls dismiss
        // and returns, and pending image callbacks return early.
        loader.destroy();

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        activity = null;
    }

    /**
     * 插屏广告的样式
     */
    public static enum Style {
        /**
         * NORMAL shows a card with margins; SCREEN uses the full-screen layout and the
         * interstitial_screen placement name.
         */
        NORMAL, SCREEN
    }

    /**
     * 注册view
     */
    private void registerView(final AdData ad) throws Exception {
        // Returning here leaves cachedAd untouched, so the ad stays cached for another try.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Reset for each ad; the icon branch below sets it when the ad has no icon URL, and the
        // main image callback reads it in SCREEN portrait.
        iconHidden = false;
        AdLog.debug(TAG, "registerView...ad.getImageUrl() : " + ad.getImageUrl()
                + ", ad.getIconUrl() : " + ad.getIconUrl());
        AdLog.debug(TAG, "registerView...ad.getCallToAction() : " + ad.getCallToAction()
                + ", ad.getTitle() : " + ad.getTitle() + ", ad.getShortDesc() : "
                + ad.getShortDesc());

        // findViewById returns null for ids the inflated layout lacks; blurBg, mediaLayout and
        // cornerDefaultImageView are checked before use here.
        final ViewGroup contentView = (ViewGroup) popupWindow.getContentView();

        final View blurBg = contentView.findViewById(R.id.blur_bg);
        if (blurBg != null) {
            // Starts each ad with an empty background; the blurred picture is applied later by the
            // image callbacks.
            blurBg.setBackgroundDrawable(new BitmapDrawable());
        }
        final RoundImageView iconView = (RoundImageView) contentView.findViewById(R.id.icon);
        TextView button = (TextView) contentView.findViewById(R.id.button);
        button.setText(ad.getCallToAction());

        TextView title = (TextView) contentView.findViewById(R.id.title);
        title.setText(ad.getTitle());

        final TextView desc = (TextView) contentView.findViewById(R.id.desc);
        desc.setText(ad.getShortDesc());

        final ViewGroup clickView = (ViewGroup) contentView.findViewById(R.id.container);
        // 获取底部的imageview
        final ImageView imageView = (ImageView) contentView.findViewById(R.id.image);
        // fb 的视频相关
        final DuAdMediaView mediaView = (DuAdMediaView) contentView.findViewById(R.id.media_view);
        final ViewGroup mediaLayout = (ViewGroup) contentView.findViewById(R.id.media_layout);
        // 获取广告选择的imageview
        final ImageView cornerDefaultImageView = (ImageView) contentView
                .findViewById(R.id.ad_corner_default);
        final ImageView cornerImageView = (ImageView) contentView.findViewById(R.id.ad_corner_image);
        // 默认是要显示整数角标的。
        cornerImageView.setVisibility(View.VISIBLE);
        if (cornerDefaultImageView != null) {
            cornerImageView.setVisibility(View.GONE);
            cornerDefaultImageView.setVisibility(View.VISIBLE);
        }

        // 获取状态栏的高度
        final Rect frame = new Rect();
        // The visible frame's top is taken as the status bar height and subtracted from the screen
        // height, e.g. 1920 px tall with a 72 px bar leaves 1776 px of usable height.
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        DisplayMetrics dm = activity.getResources()
                .getDisplayMetrics();
        // 拿到屏宽、屏高
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels - frame.top;

        // 2: FB 广告
        if (2 == ad.getAdChannelType()) {
            // For channel type 2 the main image is collapsed to 0x0 and later hidden; the media
            // view shows the ad, sized below by style and orientation.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

            // 首先，fb隐藏掉原有的图片
            int actualLandMediaContentHeight = activity.getResources()
                    .getDimensionPixelSize(R.dimen.interstitial_land_media_content_height);
            // Only landscape is adjusted here; portrait keeps the sizes createPopup already set.
            if (style == Style.SCREEN) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 调整正文区域的高度
                    ViewGroup contentLayout = (ViewGroup) contentView
                            .findViewById(R.id.content_layout);
                    ViewGroup.LayoutParams contentLayoutParams = contentLayout.getLayoutParams();
                    // The text area below the media gets a fixed height from resources, and the
                    // media takes what remains.
                    contentLayoutParams.height = actualLandMediaContentHeight;
                    contentLayout.setLayoutParams(contentLayoutParams);

                    // icon 隐藏
                    iconView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

                    // desc 隐藏（全屏）
                    desc.setVisibility(View.GONE);

                    // 调整FBmedia的容器高度
                    FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(
                            screenWidth, screenHeight - actualLandMediaContentHeight);
                    mediaParams.gravity = Gravity.TOP;
                    // In SCREEN landscape the media spans the full width and the height above the
                    // content strip, e.g. 1776 - 300 = 1476 px for a 300 px content height.
                    mediaView.setLayoutParams(mediaParams);
                    if (mediaLayout != null) {
                        // mediaLayout, when the layout has one, gets the same size.
                        mediaLayout.setLayoutParams(mediaParams);
                    }
                }
            } else {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    /*********** 1) 首先更新右侧区域的高度 ***************/
                    ViewGroup contentLayout = (ViewGroup) contentView
                            .findViewById(R.id.content_layout);
                    ViewGroup.LayoutParams contentLayoutParams = contentLayout.getLayoutParams();
                    contentLayoutParams.height = actualLandMediaContentHeight;
                    contentLayout.setLayoutParams(contentLayoutParams);

                    // desc 隐藏（全屏）
                    desc.setVisibility(View.GONE);

                    // 卡片向内缩进
                    int landWidth = screenWidth - 2 * activity.getResources()
                            .getDimensionPixelSize(
                                    R.dimen.interstitial_normal_land_card_land_margin);
                    int landHeight = screenHeight - 2
                            * activity.getResources()
                            .getDimensionPixelSize(
                                    R.dimen.interstitial_normal_land_card_port_margin);
                    int maxWidth = landWidth;
                    // The media box is kept no wider than 1.9 times its height: e.g. landWidth
                    // 1800, landHeight 1000 and content 300 give min(1800, (1000 - 300) * 1.9 =
                    // 1330) = 1330 px wide.
                    maxWidth = Math.min(maxWidth, (int) ((landHeight - actualLandMediaContentHeight) * 1.9));

                    // 调整卡片的高度（通过调节clickContainer）
                    ViewGroup.LayoutParams params = clickView.getLayoutParams();
                    params.width = maxWidth;
                    // The card takes the full inset height and the capped width, and the media
                    // below uses the same width.
                    params.height = landHeight;
                    clickView.setLayoutParams(params);

                    /*********** 2) 更新图片、FB视频区域的高度 ***************/
                    // 调整FBmedia的容器高度
                    FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(
                            maxWidth,
                            landHeight - actualLandMediaContentHeight);
                    mediaParams.gravity = Gravity.TOP;
                    mediaView.setLayoutParams(mediaParams);
                }
            }

            // fb
            NativeAd nativeAd = (NativeAd) ad.getRealData();
            // Channel 2 data must be a NativeAd; a null one throws, and show turns that into
            // failure 1001.
            if (nativeAd == null) {
                throw new Exception("FB ad is null!");
            }

            imageView.setVisibility(View.GONE);
            mediaView.setVisibility(View.VISIBLE);
            // The media starts playing on its own as soon as it can.
            mediaView.setAutoPlay(true); // 自动播放

            // fb 的广告交给媒体控件展示
            mediaView.setNativeAd(ad);

            // 添加fb的adtip
            AdChoicesView adChoicesView = new AdChoicesView(activity, nativeAd,
                    true);
            // The ad choices view goes into mediaLayout when the layout has one, otherwise into
            // the click container.
            if (mediaLayout != null) {
                mediaLayout.addView(adChoicesView);
            } else {
                clickView.addView(adChoicesView);
            }

            // Both corner marks are hidden for channel 2 ads.
            cornerImageView.setVisibility(View.GONE);
            if (cornerDefaultImageView != null) {
                cornerDefaultImageView.setVisibility(View.GONE);
            }
        } else {
            // Every other channel shows the static image and hides the media view.
            imageView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.GONE);
        }
        // Placeholder background visible until the image arrives.
        imageView.setBackgroundResource(R.drawable.ad_image_bg);
        // 异步load图-横版
        ImageLoader.getInstance().displayImage(ad.getImageUrl(), imageView,
                new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            int reason) {}

                    // Sizing that depends on the picture's aspect ratio happens here; a null
                    // bitmap or a destroyed InterstitialAd skips it, and any exception is only
                    // logged.
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        try {
                            if (loadedImage == null || activity == null) {
                                return;
                            }

                            // For channel 2 the image view stays hidden, and the picture only
                            // feeds the blurred backdrop in landscape.
                            if (2 == ad
                                    .getAdChannelType()) {
                                // 横屏时对图片模糊处理并铺底。
                                if (activity
                                        .getResources()
                                        .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    blurBg.setBackgroundDrawable(new BitmapDrawable(
                                            activity.getResources(),
                                            BitmapUtils.blurBitmap(
                                                    loadedImage, radiusPx)));
                                }
                            } else {
                                if (style == Style.SCREEN) {
                                    if (activity
                                            .getResources()
                                            .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        // 因为icon被隐藏掉了。所以icon框变为满屏的大小
                                        if (iconHidden) {
                                            // In SCREEN portrait the backdrop covers the whole
                                            // usable screen only when there is no icon; otherwise
                                            // the icon callback sets a square backdrop from the
                                            // icon.
                                            blurBg.setLayoutParams(new FrameLayout.LayoutParams(
                                                    screenWidth,
                                                    screenHeight));
                                            blurBg.setBackgroundDrawable(new BitmapDrawable(
                                                    activity.getResources(),
                                                    BitmapUtils.blurBitmap(
                                                            loadedImage, radiusPx)));
                                        }

                                    } else {
                                        // 横屏，获取cornerview显示，并且适应imageview
                                        blurBg.setBackgroundDrawable(new BitmapDrawable(
                                                activity.getResources(),
                                                BitmapUtils.blurBitmap(
                                                        loadedImage, radiusPx)));

                                        // 横屏后，隐藏默认角标，改为显示图片角标
                                        if (cornerDefaultImageView != null) {
                                            // Landscape SCREEN hides the default corner mark and
                                            // shows the image corner mark instead.
                                            cornerDefaultImageView.setVisibility(View.GONE);
                                        }
                                        if (cornerImageView != null) {
                                            cornerImageView.setVisibility(View.VISIBLE);
                                        }

                                        // 调整iv的比例
                                        float ratioContainer = (float) screenWidth
                                                / screenHeight;
                                        float ratioPic = (float) loadedImage.getWidth()
                                                / loadedImage
                                                .getHeight();
                                        // Fits the picture inside the usable screen keeping its
                                        // aspect: with a 1920x1000 screen (1.92) and a 1200x800
                                        // picture (1.5), the screen is wider, so height stays 1000
                                        // and width becomes 1500; otherwise width is full and
                                        // height scaled.
                                        if (ratioContainer > ratioPic) {
                                            int actualWidth = (int) (ratioPic * screenHeight);
                                            imageView
                                                    .setLayoutParams(new FrameLayout.LayoutParams(
                                                            actualWidth,
                                                            screenHeight));
                                        } else {
                                            int actualHeight = (int) (screenWidth / ratioPic);
                                            imageView
                                                    .setLayoutParams(new FrameLayout.LayoutParams(
                                                            screenWidth,
                                                            actualHeight));
                                        }
                                    }
                                } else {
                                    if (activity
                                            .getResources()
                                            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        // 横屏时按图片宽高比调整卡片宽度
                                        int landHeight = screenHeight
                                                - 2
                                                * activity
                                                .getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.interstitial_normal_land_card_port_margin);
                                        int landMaxWidth = screenWidth
                                                - 2
                                                * activity
                                                .getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.interstitial_normal_land_card_land_margin);
                                        // Card width follows the picture's aspect at the inset
                                        // height, then is clamped between the minimum card width
                                        // and the inset screen width; e.g. landHeight 900 and a
                                        // 1200x600 picture give 1800 before clamping.
                                        int landWidth = (int) ((float) loadedImage.getWidth() / loadedImage
                                                .getHeight() * landHeight);
                                        // 还得做一个保护，不能小于某个值，也不能大于最大值
                                        landWidth = Math.max(
                                                activity.getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.interstitial_normal_land_card_min_width),
                                                landWidth);
                                        // 更新宽高
                                        landWidth = Math.min(landWidth,
                                                landMaxWidth);
                                        // 调整卡片的高度（通过调节clickContainer）
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clickView
                                                .getLayoutParams();
                                        // The container's parameters are cast to
                                        // RelativeLayout.LayoutParams; if its parent uses another
                                        // type the cast throws and the exception is only logged.
                                        params.width = landWidth;
                                        params.height = landHeight;
                                        clickView.setLayoutParams(params);
                                    } else {
                                        // 竖屏卡片按 1.9:1 的比例
                                        int portWidth = screenWidth
                                                - 2
                                                * activity
                                                .getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.interstitial_normal_port_card_margin)
                                                - 2
                                                * activity
                                                .getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.interstitial_normal_port_card_padding);
                                        // NORMAL portrait keeps a 1.9:1 box and never lets the
                                        // image exceed the card width: portWidth 1000 gives height
                                        // 526, and a 4:3 picture gives min(1000, 701) = 701 px
                                        // wide.
                                        int portHeight = (int) (portWidth / 1.9);
                                        int actualWidth = Math.min(portWidth,
                                                (int) (portHeight * ((float) loadedImage
                                                        .getWidth() / loadedImage
                                                        .getHeight())));
                                        ViewGroup mediaLayout = (ViewGroup) contentView
                                                .findViewById(R.id.media_layout);
                                        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                                                actualWidth,
                                                portHeight);
                                        imageView.setLayoutParams(imageParams);
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                actualWidth,
                                                portHeight);
                                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                        // mediaLayout takes the image's size and is centered
                                        // horizontally inside its LinearLayout parent.
                                        mediaLayout.setLayoutParams(layoutParams);
                                    }
                                }// end style== Style.SCREEN
                            }// end for FB Video
                        } catch (Exception e) {
                            AdLog.debug(TAG,
                                    "Something wrong happened while image onLoadingComplete, message: "
                                            + e.getMessage());
                        }
                    }
                });

        if (iconView != null) {
            // A missing icon URL hides the icon and sets iconHidden, which the main image callback
            // reads in SCREEN portrait.
            if (TextUtils.isEmpty(ad.getIconUrl())) {
                iconView.setVisibility(View.GONE);
                iconHidden = true;
            } else {
                iconView.setBackgroundResource(R.drawable.ad_icon_bg);
                // 异步load小图caption_image
                ImageLoader.getInstance().displayImage(ad.getIconUrl(), iconView,
                        new ImageLoadListener() {
                            @Override
                            public void onLoadingStarted(String imageUri,
                                    View view) {}

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    int reason) {}

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                    Bitmap loadedImage) {
                                try {
                                    // A null bitmap or a destroyed InterstitialAd skips the
                                    // backdrop; any exception is only logged.
                                    if (loadedImage == null || activity == null) {
                                        return;
                                    }
                                    // 竖屏时候，模糊view转为icon，它为正方形。以屏宽为参考
                                    if (style == Style.SCREEN) {
                                        if (activity
                                                .getResources()
                                                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            // In SCREEN portrait the blurred icon becomes a square
                                            // backdrop with screenWidth on each side, using
                                            // blurIconBitmap with the same radius; other styles
                                            // and orientations only display the icon.
                                            blurBg.setLayoutParams(new FrameLayout.LayoutParams(
                                                    screenWidth,
                                                    screenWidth));
                                            blurBg.setBackgroundDrawable(new BitmapDrawable(
                                                    activity.getResources(),
                                                    BitmapUtils.blurIconBitmap(
                                                            loadedImage, radiusPx)));
                                        }
                                    }
                                } catch (Exception e) {
                                    AdLog.debug(TAG,
                                            "Something wrong happened while icon onLoadingComplete, message: "
                                                    + e.getMessage());
                                }
                            }
                        });
            }
        }

        // 竖屏全屏样式时显示星级
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (style == Style.SCREEN) {
                setStars(contentView, ad);
            }
        }

        // Hands the click container to the ad for interaction handling; cachedAd is cleared right
        // after, so each loaded ad is presented once.
        ad.registerViewForInteraction(clickView);
        // 清空后等待重新load
        cachedAd = null;
    }

    /**
     * 设置星级
     */
    private void setStars(ViewGroup contentView, AdData ad) {
        // Stars fill from the left: each star below the score is full, and the star holding the
        // remainder is full at an exact integer and half otherwise; e.g. 3.5 gives three full and
        // one half, and 4 gives four full. Stars past that keep the layout's own drawable.
        float score = ad.getAdStarRating();
        ViewGroup starLayout = (ViewGroup) contentView
                .findViewById(R.id.star_layout);
        // A score of exactly 4.555F hides the star row while keeping its space, since INVISIBLE
        // still takes part in layout.
        if (score == 4.555F) {
            starLayout.setVisibility(View.INVISIBLE);
        } else {
            ImageView star1 = (ImageView) contentView
                    .findViewById(R.id.star1);
            ImageView star2 = (ImageView) contentView
                    .findViewById(R.id.star2);
            ImageView star3 = (ImageView) contentView
                    .findViewById(R.id.star3);
            ImageView star4 = (ImageView) contentView
                    .findViewById(R.id.star4);
            ImageView star5 = (ImageView) contentView
                    .findViewById(R.id.star5);

            // A score of 1 or less sets only star1: full at exactly 1, half otherwise, including
            // 0.
            if (score > 1) {
                star1.setImageResource(R.drawable.star_full);
                if (score > 2) {
                    star2.setImageResource(R.drawable.star_full);
                    if (score > 3) {
                        star3.setImageResource(R.drawable.star_full);
                        if (score > 4) {
                            star4.setImageResource(R.drawable.star_full);

                            // star5这里需要特殊处理，如果为整数，那么显示满红；如果不全，则显示半红。
                            if (score == 5) {
                                star5.setImageResource(R.drawable.star_full);
                            } else {
                                star5.setImageResource(R.drawable.star_half);
                            }
                        } else {
                            // 等于4，那么填充满；否则半填充
                            if (score == 4) {
                                star4.setImageResource(R.drawable.star_full);
                            } else {
                                star4.setImageResource(R.drawable.star_half);
                            }
                        }
                    } else {
                        // 等于3，那么填充满；否则半填充
                        if (score == 3) {
                            star3.setImageResource(R.drawable.star_full);
                        } else {
                            star3.setImageResource(R.drawable.star_half);
                        }
                    }
                } else {
                    // 等于2，那么填充满；否则半填充
                    if (score == 2) {
                        star2.setImageResource(R.drawable.star_full);
                    } else {
                        star2.setImageResource(R.drawable.star_half);
                    }
                }
            } else {
                // 等于1，那么填充满；否则半填充
                if (score == 1) {
                    star1.setImageResource(R.drawable.star_full);
                } else {
                    star1.setImageResource(R.drawable.star_half);
                }
            }
        }
    }

    /**
     * 根据style生成对应的插屏并设置点击和消失事件
     */
    private void createPopup() {
        // An undismissed popup is reused as it is, and none of the sizing below runs again.
        if (popupWindow != null) {
            return;
        }

        int layout;
        if (style == Style.SCREEN) {
            layout = R.layout.interstitial_screen;
        } else {
            layout = R.layout.interstitial_normal;
        }
        // The layout depends only on the style: SCREEN gets interstitial_screen, any other value
        // gets interstitial_normal.
        popupWindow = new InterstitialPopup(activity, layout);

        ViewGroup contentView = (ViewGroup) popupWindow.getContentView();

        View close = contentView.findViewById(R.id.close);

        // 顶部距离统一均为状态栏之下
        // 获取状态栏的高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        // Top padding equal to the status bar height keeps the content below the bar in both
        // styles.
        contentView.setPadding(0, frame.top, 0, 0);

        // 拿到屏宽
        int screenWidth = activity.getResources()
                .getDisplayMetrics().widthPixels;
        if (style == Style.NORMAL) {
            if (activity.getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 需要调整上下文本的位置，重新规划可用区域
                int portWidth = screenWidth
                        - 2
                        * activity
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.interstitial_normal_port_card_margin)
                        - 2
                        * activity
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.interstitial_normal_port_card_padding);
                ImageView imageView = (ImageView) contentView
                        .findViewById(R.id.image);
                DuAdMediaView mediaView = (DuAdMediaView) contentView
                        .findViewById(R.id.media_view);

                // NORMAL portrait: image and media share one 1.9:1 box sized to the width minus
                // margins and padding, e.g. 1080 - 2*32 - 2*16 = 984 wide gives 517 high.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        portWidth, (int) (portWidth / 1.9));
                imageView.setLayoutParams(layoutParams);
                mediaView.setLayoutParams(layoutParams);
            }
        } else {
            if (activity.getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                // 卡片向内缩进
                int portWidth = screenWidth
                        - 2
                        * activity
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.interstitial_screen_port_content_margin);
                // 更新图片的大小，视频区域的大小。因为之有他们两一个是显示的。
                ImageView imageView = (ImageView) contentView
                        .findViewById(R.id.image);
                DuAdMediaView mediaView = (DuAdMediaView) contentView
                        .findViewById(R.id.media_view);

                // SCREEN portrait insets by the content margin only, e.g. 1080 - 2*40 = 1000 wide
                // gives 1000x526; landscape sizing for both styles happens in registerView.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        portWidth, (int) (portWidth / 1.9));
                imageView.setLayoutParams(layoutParams);
                mediaView.setLayoutParams(layoutParams);
            }
        }

        // Close dismisses the popup and reports a close stat; onAdDismissed is sent from the
        // dismiss listener below, not here.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                AdStats.reportClose(activity, placementId);
            }
        });

        // When the popup is dismissed, the listener gets onAdDismissed first and the field is then
        // cleared, so the next show builds a fresh popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 首先对回调去dismiss
                if (listener != null) {
                    listener.onAdDismissed();
                }

                if (popupWindow != null) {
                    popupWindow = null;
                }
            }
        });

        // 设置点击区域、获得焦点
        popupWindow.setTouchable(true);
        // Focusable and not outside-touchable, so touches outside the popup do not dismiss it.
        popupWindow.setFocusable(true);
        // 设置不点击外围消失
        popupWindow.setOutsideTouchable(false);

        // Applies the touch and focus flags set above to the popup.
        popupWindow.update();
    }
}
