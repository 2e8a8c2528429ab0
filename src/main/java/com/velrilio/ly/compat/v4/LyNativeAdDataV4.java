/*
 * Wraps one loaded ad from the ad network, either a self-rendered feed ad or an express ad that
 * renders itself, as a WMNativeAdData so the mediation layer can read its content, bind it to app
 * views and receive its events. Most methods branch on which of the two ad objects is non-null,
 * checking the feed ad first, and return empty values when the feed ad is absent. connectAdToView
 * stores the target container and hands the view to a renderer. registerViewBidder, if called
 * earlier, makes bindViewForInteraction attach the video into the binder's media view. The
 * listener setters turn network callbacks into mediation callbacks and report clicks and shows
 * back through the adapter.
 */
package com.velrilio.ly.compat.v4;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.leyou.sdk.ads.api.FeedAd;
import com.leyou.sdk.ads.api.NativeExpressAd;
import com.leyou.sdk.ads.bean.VideoOption;
import com.leyou.sdk.ads.view.MediaNativeView;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.natives.WMImage;
import com.velrilio.sdk.natives.WMNativeAdContainer;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdRender;
import com.velrilio.sdk.natives.WMViewBinder;

import java.util.ArrayList;
import java.util.List;

public class LyNativeAdDataV4 extends WMNativeAdData {

    /**
     * Anonymous listener classes below cannot use this to reach the wrapper, because inside them
     * this is the listener, so they pass this field to the adapter instead.
     */
    private final WMNativeAdData nativeAdData = this;

    /**
     * Feed ads expose title, images, video and download state; an express ad supplies only a
     * finished view through getExpressAdView.
     */
    private final FeedAd lyFeedAd ;
    private final NativeExpressAd lyExpressAd ;

    /**
     * Supplies the network id and the ad info passed to listeners. Every callback that reports a
     * click or show is skipped while it is null.
     */
    private final WMCustomNativeAdapter adAdapter;
    /**
     * Once set, bindViewForInteraction attaches the video into the view with the binder's media
     * id, and bindMediaView stops doing so, so the video is attached only once.
     */
    private WMViewBinder mWmViewBinder;
    private DislikeInteractionCallback dislikeInteractionCallback;
    /**
     * Set by connectAdToView. When non-null, binding wraps the rendered view in a MediaNativeView
     * inside this container instead of registering the view directly.
     */
    private WMNativeAdContainer adContainer = null;


    /**
     * The cast throws ClassCastException unless adAdapter is a WMCustomNativeAdapter. A null
     * adapter passes the cast, and getNetworkId then returns 0.
     */
    public LyNativeAdDataV4(FeedAd lyFeedAd, NativeExpressAd lyExpressAd, Object adAdapter) {
        this.lyFeedAd = lyFeedAd;
        this.lyExpressAd = lyExpressAd;
        this.adAdapter = (WMCustomNativeAdapter) adAdapter;
    }

    @Override
    public boolean isExpressAd() {
        return lyExpressAd != null;
    }

    // Leyou type 1 maps to WindMill type 2 and vice versa
    @Override
    public int getInteractionType() {
        if(lyFeedAd != null) {
            int interactionType = lyFeedAd.getInteractionType();
            if (interactionType == 1) {
                return 2;
            } else if (interactionType == 2) {
                return 1;
            }
        }else if(lyExpressAd != null) {
            int interactionType = lyExpressAd.getInteractionType();
            if (interactionType == 1) {
                return 2;
            } else if (interactionType == 2) {
                return 1;
            }
        }
        // Raw values other than 1 and 2, or having neither ad, give 0.
        return 0;
    }

    @Override
    public String getCTAText() {
        // Express ads carry no button text here, so they get an empty string. getTitle, getDesc
        // and getIconUrl follow the same rule.
        if(lyFeedAd != null) {
            return lyFeedAd.getButtonText();
        }
        return "";
    }

    public FeedAd getLyFeedAd() {
        return lyFeedAd;
    }

    public NativeExpressAd getLyExpressAd() {
        return lyExpressAd;
    }

    @Override
    public String getTitle() {
        if(lyFeedAd != null) {
            return lyFeedAd.getTitle();
        }
        return "";
    }

    @Override
    public String getDesc() {
        if(lyFeedAd != null) {
            return lyFeedAd.getDesc();
        }
        return "";
    }

    @Override
    public Bitmap getAdLogo() {
        if(lyFeedAd != null) {
            return lyFeedAd.getAdLogo();
        }
        return null;
    }

    @Override
    public String getIconUrl() {
        if(lyFeedAd != null) {
            return lyFeedAd.getIconUrl();
        }
        return "";
    }

    @Override
    public int getNetworkId() {
        // Returns the adapter's channel id, or 0 when there is no adapter.
        if (adAdapter != null) {
            return adAdapter.getChannelId();
        }
        return 0;
    }

    // Creative type 2 is video, 1 is image
    @Override
    public int getAdPatternType() {
        // For example, creative type 2 returns 4 and type 1 returns 2. Any other type, and every
        // express ad, returns 0. connectAdToView passes this value to the renderer's createView.
        if(lyFeedAd != null) {
            int creativeType = lyFeedAd.getCreativeType();

            if (creativeType == 2) {
                return 4;
            }else if (creativeType == 1) {
                return 2;
            }
        }
        return 0;
    }

    @Override
    public void render() {

    }

    /**
     * The container is stored before renderAdView runs, so any bindViewForInteraction call made
     * during rendering takes the container path. With a null renderer nothing is stored and
     * nothing is drawn.
     */
    public void connectAdToView(Activity activity, WMNativeAdContainer adContainer, WMNativeAdRender adRender) {
        if (adRender != null) {
            View view = adRender.createView(activity, getAdPatternType());
            this.adContainer = adContainer;
            adRender.renderAdView(view, this);
        }
    }

    public void registerViewBidder(WMViewBinder wmViewBinder) {
        // A null binder is ignored, so an earlier binder stays in effect.
        if (wmViewBinder != null) {
            this.mWmViewBinder = wmViewBinder;
        }
    }

    @Override
    public void bindViewForInteraction(final Context context, final View view, final List<View> clickViewList, final List<View> creativeViewList, View dislikeView) {

        try {
            // Only feed ads whose root is a ViewGroup get bound. Express ads and plain views are
            // skipped, and the outer catch swallows any Throwable raised while binding.
            if (lyFeedAd != null && view instanceof ViewGroup) {

                if (mWmViewBinder != null) {
                    // The media view is looked up by the binder's id inside the given root. If it
                    // is not found, no video is attached.
                    ViewGroup mediaView =  view.findViewById(mWmViewBinder.getMediaViewId());
                    if (mediaView != null) {
                        attachVideo(mediaView);
                    }
                }

                if (lyFeedAd.getVideoView() != null) {
                    // Sets auto-play policy value 1 with muted auto-play, but only when the feed
                    // ad has a video view.
                    VideoOption videoOption = new VideoOption.Builder().setAutoPlayPolicy(1).setAutoPlayMuted(true).build();
                    lyFeedAd.setVideoOption(videoOption);
                }

                if (dislikeView != null) {
                    // A click on the dislike view reports selection index 0 with no reason and the
                    // flag true, the same values the express ad's close event sends.
                    dislikeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dislikeInteractionCallback != null) {
                                dislikeInteractionCallback.onSelected(0, null, true);
                            }
                        }
                    });
                }

                if (adContainer != null) {
                    // Wraps the root view together with the click and creative lists. The
                    // container's children are replaced by this wrapper, which fills the width and
                    // wraps its content height, and the ad is registered on the wrapper.
                    MediaNativeView mediaNativeView = new MediaNativeView(context, (ViewGroup) view, clickViewList, creativeViewList);
                    adContainer.removeAllViews();

                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adContainer.addView(mediaNativeView, layoutParams);

                    lyFeedAd.registerViewForInteraction(mediaNativeView);
                } else {
                    // Registration on the root itself is deferred with view.post, so it runs later
                    // on the UI thread. Failures there are swallowed as well.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                lyFeedAd.registerViewForInteraction((ViewGroup)view, clickViewList, creativeViewList);
                            } catch (Throwable throwable) {
                            }
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultResId) {
        if (lyFeedAd == null) {
            return;
        }
        // A null image list from the ad, or no target views, leaves every view untouched.
        if (imageViews == null || imageViews.isEmpty() || lyFeedAd.getImageUrls() == null) {
            return;
        }
        // Loads only as many images as both lists hold. With 3 views and 2 URLs, the first two
        // views are loaded and the third keeps its content. An empty URL skips its view.
        int minSize = Math.min(imageViews.size(), lyFeedAd.getImageUrls().size());
        for (int i = 0; i < minSize; i++) {
            String url = lyFeedAd.getImageUrls().get(i);
            if (!TextUtils.isEmpty(url)) {
                // defaultResId is shown while loading and also when the load fails.
                RequestOptions options = new RequestOptions();
                options.placeholder(defaultResId);
                options.error(defaultResId);
                try {
                    Glide.with(context)
                            .load(url)
                            .apply(options).into(imageViews.get(i));
                } catch (Throwable throwable) {
                }
            }

        }
    }

    @Override
    public List<String> getImageUrlList() {
        if(lyFeedAd != null) {
            return lyFeedAd.getImageUrls();
        }
        return null;
    }

    @Override
    public List<WMImage> getImageList() {
        if(lyFeedAd != null) {
            // Returns null when there are no URLs. Otherwise it returns one image per non-empty
            // URL, each reported as 0 by 0 and always valid, so the list is empty if every URL is
            // empty.
            List<String> imgList = lyFeedAd.getImageUrls();
            if (imgList == null || imgList.isEmpty()) {
                return null;
            }
            List<WMImage> wmImageList = new ArrayList<>();
            for (int i = 0; i < imgList.size(); i++) {
                final String imageUrl = imgList.get(i);
                if (!TextUtils.isEmpty(imageUrl)) {
                    WMImage wmImage = new WMImage() {
                        @Override
                        public String getImageUrl() {
                            return imageUrl;
                        }

                        @Override
                        public int getHeight() {
                            return 0;
                        }

                        @Override
                        public int getWidth() {
                            return 0;
                        }

                        @Override
                        public boolean isValid() {
                            return true;
                        }
                    };
                    wmImageList.add(wmImage);
                }
            }
            return wmImageList;
        }
        return null;
    }

    @Override
    public void setInteractionListener(final NativeAdInteractionListener nativeAdInteractionListener) {
        if(nativeAdInteractionListener != null) {
            if (lyFeedAd != null) {
                // Feed ad clicks and shows first notify the app listener with the adapter's ad
                // info and then the adapter itself. A null listener registers nothing.
                lyFeedAd.setAdInteractionListener(new FeedAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked() {          if (adAdapter != null) {
                            nativeAdInteractionListener.onADClicked(adAdapter.getAdInFo());
                            adAdapter.callNativeAdClick(nativeAdData);
                        }
                    }

                    @Override
                    public void onAdShow() {
                        if (adAdapter != null) {
                            nativeAdInteractionListener.onADExposed(adAdapter.getAdInFo());
                            adAdapter.callNativeAdShow(nativeAdData);
                        }
                    }
                });
            }else if(lyExpressAd != null){
                // Express ads forward clicks and shows the same way, and also turn the ad's close
                // event into a dislike selection.
                lyExpressAd.setAdInteractionListener(new NativeExpressAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        if (adAdapter != null) {
                            nativeAdInteractionListener.onADClicked(adAdapter.getAdInFo());
                            adAdapter.callNativeAdClick(nativeAdData);
                        }
                    }

                    @Override
                    public void onAdShow() {
                        if (adAdapter != null) {
                            nativeAdInteractionListener.onADExposed(adAdapter.getAdInFo());
                            adAdapter.callNativeAdShow(nativeAdData);
                        }
                    }

                    @Override
                    public void onAdClose() {
                        if (dislikeInteractionCallback != null) {
                            dislikeInteractionCallback.onSelected(0, null, true);
                        }
                    }
                });
            }

        }
    }

    @Override
    public void bindMediaView(Context context, ViewGroup mediaView) {
        if (lyFeedAd == null) {
            return;
         }
        if (mediaView == null) {
            return;
        }

        // bindViewForInteraction handles the video when a binder is registered, so returning here
        // avoids attaching it a second time.
        if (mWmViewBinder != null) {
            return;
        }

        attachVideo(mediaView);
    }

    /**
     * Callers check that lyFeedAd is non-null before calling, since it is read here without a
     * check.
     */
    private void attachVideo(final ViewGroup mediaLayout) {

        View videoView = lyFeedAd.getVideoView();
        if (videoView != null) {
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so the video is detached from any earlier parent before it moves here.
            if (videoView.getParent() != null) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
            mediaLayout.removeAllViews();
            mediaLayout.addView(videoView);
        }
        // The resize is posted so the layout has a measured width. For example, a 1080-wide
        // container and a 1280 by 720 video give a ratio of about 1.778 and a height of 607.5,
        // which is truncated to 607. It is skipped when the width or either video dimension is 0.
        mediaLayout.post(new Runnable() {
            @Override
            public void run() {
                int containerWidth = mediaLayout.getWidth();
                int width = lyFeedAd.getVideoWidth();
                int height = lyFeedAd.getVideoHeight();
                if (containerWidth > 0) {
                    if (width > 0 && height > 0) {
                        double ratio = (double) width / height;
                        double finalHeight = containerWidth / ratio;
                        setViewSize(mediaLayout, containerWidth, (int) finalHeight);
                    }
                }
            }
        });
    }

    @Override
    public boolean isNativeDrawAd() {
        return false;
    }

    @Override
    public void setAdLogoParams(FrameLayout.LayoutParams layoutParams) {

    }

    @Override
    public View getAdChoice() {
        return null;
    }

    /**
     * Stop and click events are dropped. A null listener, or an express ad, registers nothing.
     */
    public void setMediaListener(final NativeADMediaListener mediaListener) {
        if (mediaListener != null) {
            if (lyFeedAd != null) {
                lyFeedAd.setVideoListener(new FeedAd.VideoListener() {
                    @Override
                    public void onVideoStart() {
                        mediaListener.onVideoStart();
                    }

                    @Override
                    public void onVideoPause() {
                        mediaListener.onVideoPause();
                    }

                    @Override
                    public void onVideoStop() {

                    }

                    @Override
                    public void onVideoResume() {
                        mediaListener.onVideoResume();
                    }

                    @Override
                    public void onVideoComplete() {
                        mediaListener.onVideoCompleted();
                    }

                    @Override
                    public void onVideoClicked() {

                    }

                    @Override
                    public void onVideoLoad() {
                        mediaListener.onVideoLoad();
                    }

                    @Override
                    public void onVideoError(int errorCode, String errorMessage) {
                        // Maps to the shared ERROR_AD_PLAY value with the message "code-message".
                        // For example, code 100 with "timeout" gives "100-timeout".
                        WindMillError windMillError = WindMillError.ERROR_AD_PLAY;
                        windMillError.setMessage(errorCode+"-"+errorMessage);
                        mediaListener.onVideoError(windMillError);
                    }
                });

            }
        }
    }

    /**
     * The activity is not used, and a null callback keeps the one already stored.
     */
    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback dislikeInteractionCallback) {
        if (dislikeInteractionCallback != null) {
            this.dislikeInteractionCallback = dislikeInteractionCallback;
        }

    }

    @Override
    public void setDownloadListener(final AppDownloadListener appDownloadListener) {
        if (lyFeedAd != null) {
            // Download tracking is set up only when the raw interaction type is 2, which
            // getInteractionType reports as 1.
            if (lyFeedAd.getInteractionType() == 2) {
                FeedAd.StatusChangeListener statusChangeListener = new FeedAd.StatusChangeListener() {
                    @Override
                    public void onAdStatusChanged() {
                        if (appDownloadListener != null) {
                            int downloadStatus = lyFeedAd.getDownloadStatus();
                            // The total size comes from the app info's package size, or 0 when
                            // that info is missing.
                            long totalBytes = lyFeedAd.getAppMiitInfo() != null ? lyFeedAd.getAppMiitInfo().getAppPackageSize() : 0;
                            if (totalBytes < 0) {//理论上totalBytes 不会小于0，做个防御
                                totalBytes = 0;
                            }
                            // Progress is a percentage that toCurrBytes turns into a byte count.
                            long currBytes = toCurrBytes(lyFeedAd.getProgress(), totalBytes);
                            // Status values 0, 4, 32, 1, 8 and 16 map to idle, active, paused,
                            // installed, finished and failed. Any other value is ignored, and the
                            // name arguments are always passed as empty strings.
                            if (downloadStatus == 0) {
                                appDownloadListener.onIdle();
                            } else if (downloadStatus == 4) {
                                appDownloadListener.onDownloadActive(totalBytes, currBytes, "", "");
                            } else if (downloadStatus == 32) {
                                appDownloadListener.onDownloadPaused(totalBytes, currBytes, "", "");
                            } else if (downloadStatus == 1) {
                                appDownloadListener.onInstalled("", "");
                            } else if (downloadStatus == 8) {
                                appDownloadListener.onDownloadFinished(totalBytes, "", "");
                            } else if (downloadStatus == 16) {
                                appDownloadListener.onDownloadFailed(totalBytes, currBytes, "", "");
                            }

                        }
                    }
                };

                lyFeedAd.setStatusChangeListener(statusChangeListener);
            }
        }

    }

    @Override
    public void destroy() {
        // Both ad objects are destroyed when present, so the wrapper should not be used
        // afterwards.
        if(lyFeedAd != null) {
            lyFeedAd.destroy();
        }
        if(lyExpressAd != null) {
            lyExpressAd.destroy();
        }
    }
    /**
     * Applies the size only when layout params exist and the parent is a FrameLayout,
     * RelativeLayout or LinearLayout. Any other parent leaves the view unchanged.
     */
    public void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            if (view.getParent() instanceof FrameLayout || view.getParent() instanceof RelativeLayout || view.getParent() instanceof LinearLayout ) {
                layoutParams.width = width;
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
                view.requestLayout();
            }
        }
    }

    @Override
    public void startVideo() {
        if(lyFeedAd != null) {
            lyFeedAd.startVideo();
        }
    }

    @Override
    public void pauseVideo() {
        if(lyFeedAd != null) {
            lyFeedAd.pauseVideo();
        }
    }

    @Override
    public void resumeVideo() {
        if(lyFeedAd != null) {
            lyFeedAd.resumeVideo();
        }
    }

    @Override
    public void stopVideo() {
        if(lyFeedAd != null) {
            lyFeedAd.stopVideo();
        }
    }

    @Override
    public View getExpressAdView() {
        // Only express ads supply a view here, and feed ads return null.
        if(lyExpressAd != null) {
            return lyExpressAd.getAdView();
        }
        return null;
    }

    /**
     * Clamps progress to the range 0 to 100 and scales the total by it. For example, 45 percent of
     * 2,000,000 bytes gives 900,000. When the total is 0 or less, the clamped percentage itself is
     * returned, so 45 gives 45.
     */
    private static long toCurrBytes(int progress, long totalBytes) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        if (totalBytes <= 0) {
            return progress;
        } else {
            return (long) (totalBytes * (progress / 100.0d));
        }
    }

}
