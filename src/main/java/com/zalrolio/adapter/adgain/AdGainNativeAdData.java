/*
 * Wraps one native ad from the source SDK's NativeAdData so the host framework can use it through
 * WMCustomNativeAdData. The constructor copies text, price, video size and image data into the
 * base class, converts the source's type codes, and registers app-info and APK-download reporting.
 * Two listener fields forward the source ad's exposure, click, render-failure and video events to
 * the base class's callNativeAd* methods. Ads that supply a feed view are template ads: render()
 * reports them as ready. Other ads are wired up by the host through bindViewForInteraction and
 * bindMediaView, which skip template ads. destroy() releases the source ad and drops the adapter
 * reference.
 */
package com.zalrolio.adapter.adgain;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adgain.sdk.api.AdAppInfo;
import com.adgain.sdk.api.AdError;
import com.adgain.sdk.api.AdGainImage;
import com.adgain.sdk.api.ApkDownloadListener;
import com.adgain.sdk.api.NativeAdData;
import com.adgain.sdk.api.NativeAdEventListener;
import com.adgain.sdk.api.NativeUnifiedAd;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.core.api.ad.feed.WMNativeAdInnerData;
import com.velrilio.sdk.custom.WMCustomNativeAdData;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.natives.WMNativePrivacyInfo;
import com.velrilio.sdk.natives.WMVideoOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdGainNativeAdData extends WMCustomNativeAdData {

    private static final String TAG = "AdGainNativeAdData";

    /**
     * The wrapped source ad, set once in the constructor; the delegating methods below check it
     * for null before use and return a fallback such as null or 0L when it is absent.
     */
    private final NativeAdData nativeAdData;
    /**
     * Read during construction by setDownloadListener to reach the adapter's NativeUnifiedAd, and
     * cleared in destroy().
     */
    private AdGainCustomerNative adAdapter;

    /**
     * Forwards exposure, click and render failure to the base class. It is attached in render()
     * for template ads and passed to bindViewForInteraction for all other ads.
     */
    private final NativeAdEventListener eventListener = new NativeAdEventListener() {
        @Override
        public void onAdExposed() {
            Log.d(TAG, "onAdExposed");
            callNativeAdShow();
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "onAdClicked");
            callNativeAdClick();
        }

        @Override
        public void onAdRenderFail(AdError adError) {
            Log.d(TAG, "onAdRenderFail: " + adError);
            // Goes through toWindMillError, so even a null AdError still produces a host error
            // object.
            callNativeAdShowError(toWindMillError(adError));
        }
    };


    /**
     * Forwards the video lifecycle to the base class. It is registered in render() for template
     * ads or handed to bindMediaView for other ads.
     */
    private NativeAdData.NativeAdMediaListener adgainMediaListener = new NativeAdData.NativeAdMediaListener() {
        @Override
        public void onVideoLoad() {
            Log.d(TAG, "onVideoLoad");
            callNativeAdVideoLoad();
        }

        @Override
        public void onVideoError(AdError adError) {
            Log.d(TAG, "onVideoError: " + adError);
            callNativeAdVideoError(toWindMillError(adError));
        }

        @Override
        public void onVideoStart() {
            Log.d(TAG, "onVideoStart");
            callNativeAdVideoStart();
        }

        @Override
        public void onVideoPause() {
            Log.d(TAG, "onVideoPause");
            callNativeAdVideoPause();
        }

        @Override
        public void onVideoResume() {
            Log.d(TAG, "onVideoResume");
            callNativeAdVideoResume();
        }

        @Override
        public void onVideoCompleted() {
            Log.d(TAG, "onVideoCompleted");
            callNativeAdVideoCompleted();
        }
    };


    /**
     * Both fields are assigned before the try block because setAppInfo and setDownloadListener
     * read them. An exception from any step inside the try stops the remaining steps, leaving
     * later values unset, and nothing is rethrown to the caller.
     */
    public AdGainNativeAdData(NativeAdData nativeAdData,AdGainCustomerNative adapter) {
        this.nativeAdData = nativeAdData;
        this.adAdapter = adapter;
        try {
            setTitle(nativeAdData.getTitle());
            setDesc(nativeAdData.getDesc());
            setCTAText(nativeAdData.getCTAText());
            setIconUrl(nativeAdData.getIconUrl());
            setAdPatternType();
            setInteractionType();

            // The express flag and the express view both come from getFeedView, so they agree with
            // isTemplateAd().
            setIsExpressAd(nativeAdData.getFeedView() != null);
            setIsNativeDrawAd(false);
            setExpressAdView(nativeAdData.getFeedView());
            setEcpm(String.valueOf(nativeAdData.getPrice()));
            setVideoWidth(nativeAdData.getVideoWidth());
            setVideoHeight(nativeAdData.getVideoHeight());

            setAppInfo();
            setDownloadListener();

            List<WMImage> wmImageList = new ArrayList<>();
            List<String> imageUrlList = new ArrayList<>();
            List<AdGainImage> adImageList = nativeAdData.getImageList();
            // A null list is treated as empty, so the loop runs zero times and both lists below
            // are stored empty.
            if (adImageList == null) {
                adImageList = Collections.emptyList();
            }
            for (final AdGainImage image : adImageList) {
                // Entries that are null or have an empty URL are skipped in both lists together,
                // so the two lists stay parallel. For example, with three images where the middle
                // one has an empty URL, both lists end with two entries in the same order.
                if (image != null && !TextUtils.isEmpty(image.getImageUrl())) {
                    // This anonymous WMImage keeps a reference to the source image and reads its
                    // size and URL on each call, rather than copying them.
                    wmImageList.add(new WMImage() {
                        @Override
                        public int getHeight() {
                            return image.getHeight();
                        }

                        @Override
                        public int getWidth() {
                            return image.getWidth();
                        }

                        @Override
                        public String getImageUrl() {
                            return image.getImageUrl();
                        }

                        @Override
                        public boolean isValid() {
                            return true;
                        }
                    });

                    imageUrlList.add(image.getImageUrl());
                }
            }

            setImageList(wmImageList);
            setImageUrlList(imageUrlList);

        } catch (Exception e) {

        }

    }

    /**
     * Converts the source interaction code to the host's code: 1 or 2 become 2, 3 becomes 1, and
     * any other value becomes 0. It then calls the base class's int overload.
     */
    public void setInteractionType() {

        int adInteractiveType = nativeAdData.getAdInteractiveType();

        int interactionType = 0;
        switch (adInteractiveType) {
            case 1:
            case 2:
                interactionType =  2;
                break;
            case 3:
                interactionType =  1;
                break;
        }

        setInteractionType(interactionType);

    }

    /**
     * Converts the source pattern code: 1 becomes 2, 2 becomes 4, 3 becomes 3, and anything else
     * becomes 0. bindImageViews still compares against the unconverted source value.
     */
    public void setAdPatternType() {

        int adPatternType = nativeAdData.getAdPatternType();

        int patternType = 0;
        switch (adPatternType) {
            case 1:
                patternType = 2;
                break;
            case 2:
                patternType = 4;
                break;
            case 3:
                patternType = 3;
                break;
        }

        setAdPatternType(patternType);

    }


    /**
     * A template ad is one whose source object provides a ready-made feed view.
     */
    boolean isTemplateAd() {
        return nativeAdData != null && nativeAdData.getFeedView() != null;
    }

    public View getExpressAdView() {
        return nativeAdData != null ? nativeAdData.getFeedView() : null;
    }

    /**
     * Reports success only for template ads; for other ads, no callback is made here. The
     * listeners are set before the success callback so that events fired after rendering reach the
     * base class.
     */
    @Override
    public void render() {
        Log.d(TAG, "render");
        View view = getExpressAdView();
        if (view != null) {
            nativeAdData.setNativeAdEventListener(eventListener);
            nativeAdData.setNativeAdMediaListener(adgainMediaListener);
            // The size comes from getViewWidth and getViewHeight, which fall back to layout size
            // when the view has not been measured.
            callNativeAdRenderSuccess(view, getViewWidth(view), getViewHeight(view));
        }
    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViews, int logoLayoutId) {
        Log.d(TAG, "bindImageViews ad: " + nativeAdData);
        try {
            if (nativeAdData != null && context != null && imageViews != null && !imageViews.isEmpty() && nativeAdData.getAdPatternType() != 2) {
                List<AdGainImage> imageList = nativeAdData.getImageList();
                if (imageList == null || imageList.isEmpty()) {
                    return;
                }

            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so binding problems never propagate to the host.
            Log.e(TAG, "bindImageViews error", e);
        }
    }

    /**
     * Each video control below forwards to the source ad when one is held and does nothing
     * otherwise.
     */
    @Override
    public void startVideo() {
        if (nativeAdData != null) {
            nativeAdData.startVideo();
        }
    }

    @Override
    public void pauseVideo() {
        if (nativeAdData != null) {
            nativeAdData.pauseVideo();
        }
    }

    @Override
    public void resumeVideo() {
        if (nativeAdData != null) {
            nativeAdData.resumeVideo();
        }
    }

    @Override
    public void stopVideo() {
        if (nativeAdData != null) {
            nativeAdData.stopVideo();
        }
    }

    @Override
    public void setVideoProgressUpdateInterval(int intervalMs) {
    }

    @Override
    public void setVideoMute(boolean isMute) {
        if (nativeAdData != null) {
            nativeAdData.setVideoMute(isMute);
        }
    }

    @Override
    public void bindViewForInteraction(Context context, View container, List<View> clickViewList, List<View> creativeViewList, View logoLayout) {
        Log.d(TAG, "bindViewForInteraction");

        // Runs only for non-template ads; template ads receive their listeners in render().
        if (nativeAdData != null && container != null && !isTemplateAd()) {

            // Click views come first, then creative views, merged into one list. For example, two
            // click views and one creative view give a list of three, and all three are handed to
            // the source ad.
            List<View> clickViews = new ArrayList<>();

            if (clickViewList != null) {
                clickViews.addAll(clickViewList);
            }

            if (creativeViewList != null && !creativeViewList.isEmpty()) {
                clickViews.addAll(creativeViewList);
            }

            // The shared eventListener is passed here, so exposure and click on this path reach
            // the same base-class callbacks as template ads.
            nativeAdData.bindViewForInteraction(container,clickViews,eventListener);
        }
    }

    @Override
    public void bindMediaView(Context context, ViewGroup sourceView) {
        Log.d(TAG, "bindMediaView");
        // Skipped for template ads, the same as interaction binding.
        if (nativeAdData != null && sourceView != null && !isTemplateAd()) {

            // The container is emptied before the source ad binds its media into it.
            sourceView.removeAllViews();

            nativeAdData.bindMediaView(sourceView,adgainMediaListener);

        }
    }

    @Override
    public WMNativeAdInnerData getInnerData() {
        return super.getInnerData();
    }

    @Override
    public View getInteractionWidgetView(ViewGroup widgetContainer, int degreeX, int degreeY, int clickViewId) {
        // Only the two tilt degrees are passed to the source ad; the method returns null when no
        // ad is held.
        return nativeAdData != null ? nativeAdData.getWidgetView(degreeX, degreeY) : null;
    }


    @Override
    public void bindDislikeDialog(Activity activity) {
    }

    @Override
    public long getVideoDuration() {

        // Returns 0 when no source ad is held.
        return nativeAdData != null ? nativeAdData.getVideoDuration() : 0L;
    }

    @Override
    public Object getOriginNativeAdData() {
        // Exposes the raw source object to callers that need SDK-specific access.
        return nativeAdData;
    }

    public AdInfo getAdInfo() {
        return null;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return Collections.emptyMap();
    }


    @Override
    public void setMediaViewOption(WMVideoOption videoOption) {
    }

    /**
     * The base class is torn down first, then the source ad is destroyed, and finally the adapter
     * reference is dropped.
     */
    @Override
    public void destroy() {
        super.destroy();

        Log.d(TAG, "destroy");

        if (nativeAdData != null) {
            nativeAdData.destroy();
        }

        adAdapter = null;
    }


    @Override
    public void setCloseViewPosition(int adCloseViewPlace) {
    }

    @Override
    public void setAdLogoParams(FrameLayout.LayoutParams logoLayoutParams) {
    }

    /**
     * The measured width is preferred. The layout width is used when measurement gave 0: for
     * example, measured 0 and laid out at 720 returns 720, and both 0 returns 0.
     */
    private int getViewWidth(View view) {
        int width = view.getMeasuredWidth();
        if (width > 0) {
            return width;
        }
        return view.getWidth();
    }

    /**
     * Same fallback as getViewWidth, applied to height.
     */
    private int getViewHeight(View view) {
        int height = view.getMeasuredHeight();
        if (height > 0) {
            return height;
        }
        return view.getHeight();
    }

    private WMAdapterError toWindMillError(AdError adError) {
        // A null source error becomes code 0 with an empty message.
        return adError == null ? new WMAdapterError(0, "") : new WMAdapterError(adError.getErrorCode(), adError.getMessage());
    }

    private void setAppInfo() {

        AdAppInfo adAppInfo = nativeAdData.getAdAppInfo();

        // Without app info, the base class's privacy info is left unset.
        if (adAppInfo == null) {
            return;
        }

        // Fields are copied in order from the source app info, with the seventh argument passed as
        // an empty string.
        WMNativePrivacyInfo wmNativePrivacy = new WMNativePrivacyInfo(
                adAppInfo.getAppName(),
                adAppInfo.getVersionName(),
                adAppInfo.getAppSize(),
                adAppInfo.getPackageName(),
                adAppInfo.getDeveloper(),
                adAppInfo.getPrivacyUrl(),
                "",
                adAppInfo.getPermissionsUrl(),
                adAppInfo.getAppDescriptionUrl());

        setAppInfo(wmNativePrivacy);

    }


    private void setDownloadListener() {

        // The check uses the raw source code 3, the value that setInteractionType maps to 1. The
        // listener is registered only when both the adapter and its NativeUnifiedAd are available
        // at construction time.
        if (nativeAdData.getAdInteractiveType() == 3) {

            if (adAdapter != null) {
                NativeUnifiedAd nativeUnifiedAd = adAdapter.getNativeAd();
                if (nativeUnifiedAd != null) {
                    // In each download stage, the boolean chooses between the success callback and
                    // the failure callback. Progress and name arguments are always zeros and empty
                    // strings. onInstallStart reports nothing, and a failed install end reports
                    // nothing either.
                    nativeUnifiedAd.setApkDownloadListener(new ApkDownloadListener() {
                        @Override
                        public void onDownloadStart(boolean isSuccess) {
                            if (isSuccess) {
                                callNativeAdAPKDownloadActive(0, 0, "", "");
                            } else {
                                callNativeAdAPKDownloadFailed(0, 0, "", "");
                            }
                        }

                        @Override
                        public void onDownloadEnd(boolean isSuccess) {
                            if (isSuccess) {
                                callNativeAdAPKDownloadFinished(0, "", "");
                            } else {
                                callNativeAdAPKDownloadFailed(0, 0, "", "");
                            }
                        }

                        @Override
                        public void onDownloadPaused(boolean isSuccess) {
                            if (isSuccess) {
                                callNativeAdAPKDownloadPaused(0, 0, "", "");
                            } else {
                                callNativeAdAPKDownloadFailed(0, 0, "", "");
                            }
                        }

                        @Override
                        public void onInstallStart(boolean isSuccess) {
                        }

                        @Override
                        public void onInstallEnd(boolean isSuccess) {
                            if (isSuccess) {
                                callNativeAdAPKDownloadInstalled("", "");
                            }
                        }
                    });
                }
            }
        }
    }

}
