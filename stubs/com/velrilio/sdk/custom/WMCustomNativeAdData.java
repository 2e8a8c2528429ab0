/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): a native ad an adapter
 * fills in through setters; its call... methods reach the app's interaction listener with the
 * AdInfo of the load that delivered it.
 */
package com.velrilio.sdk.custom;

import android.view.View;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativePrivacyInfo;

import java.util.List;

public abstract class WMCustomNativeAdData extends WMNativeAdData {
    private static final String TAG = "WMCustomNativeAdData";

    private String title;
    private String desc;
    private String ctaText;
    private String iconUrl;
    private int interactionType;
    private int adPatternType;
    private boolean expressAd;
    private boolean nativeDrawAd;
    private View expressAdView;
    private String ecpm;
    private int videoWidth;
    private int videoHeight;
    private WMNativePrivacyInfo appInfo;
    private List<WMImage> imageList;
    private List<String> imageUrlList;
    private NativeAdInteractionListener interactionListener;
    /** Set by WindMill when the load that holds this ad is delivered. */
    AdInfo adInfo;

    @Override
    public void setInteractionListener(NativeAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void callNativeAdShow() {
        NativeAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onADExposed(adInfo);
    }

    public void callNativeAdClick() {
        NativeAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onADClicked(adInfo);
    }

    public void callNativeAdShowError(WMAdapterError error) {
        NativeAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onADError(adInfo, new WindMillError(error.getErrorCode(), error.getMessage()));
    }

    public void callNativeAdRenderSuccess(View view, int width, int height) {
        NativeAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onADRenderSuccess(adInfo, view, width, height);
    }

    public void callNativeAdVideoLoad() {
        log("video load");
    }

    public void callNativeAdVideoError(WMAdapterError error) {
        log("video error " + error);
    }

    public void callNativeAdVideoStart() {
        log("video start");
    }

    public void callNativeAdVideoPause() {
        log("video pause");
    }

    public void callNativeAdVideoResume() {
        log("video resume");
    }

    public void callNativeAdVideoCompleted() {
        log("video completed");
    }

    public void callNativeAdAPKDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
        log("download active " + currBytes + "/" + totalBytes);
    }

    public void callNativeAdAPKDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
        log("download paused " + currBytes + "/" + totalBytes);
    }

    public void callNativeAdAPKDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
        log("download failed " + currBytes + "/" + totalBytes);
    }

    public void callNativeAdAPKDownloadFinished(long totalBytes, String fileName, String appName) {
        log("download finished " + totalBytes);
    }

    public void callNativeAdAPKDownloadInstalled(String fileName, String appName) {
        log("installed " + appName);
    }

    private void log(String what) {
        LogFactory.getLogger().d(TAG, () -> getClass().getSimpleName() + " " + what);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public void setCTAText(String ctaText) {
        this.ctaText = ctaText;
    }

    @Override
    public String getCTAText() {
        return ctaText;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }

    @Override
    public int getInteractionType() {
        return interactionType;
    }

    public void setAdPatternType(int adPatternType) {
        this.adPatternType = adPatternType;
    }

    @Override
    public int getAdPatternType() {
        return adPatternType;
    }

    public void setIsExpressAd(boolean expressAd) {
        this.expressAd = expressAd;
    }

    @Override
    public boolean isExpressAd() {
        return expressAd;
    }

    public void setIsNativeDrawAd(boolean nativeDrawAd) {
        this.nativeDrawAd = nativeDrawAd;
    }

    @Override
    public boolean isNativeDrawAd() {
        return nativeDrawAd;
    }

    public void setExpressAdView(View expressAdView) {
        this.expressAdView = expressAdView;
    }

    @Override
    public View getExpressAdView() {
        return expressAdView;
    }

    /** The ad's own price, as text. */
    public void setEcpm(String ecpm) {
        this.ecpm = ecpm;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setAppInfo(WMNativePrivacyInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setImageList(List<WMImage> imageList) {
        this.imageList = imageList;
    }

    @Override
    public List<WMImage> getImageList() {
        return imageList;
    }

    public void setImageUrlList(List<String> imageUrlList) {
        this.imageUrlList = imageUrlList;
    }

    @Override
    public List<String> getImageUrlList() {
        return imageUrlList;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + title + ", ecpm=" + ecpm + ", video " + videoWidth + "x" + videoHeight
                + (appInfo == null ? "" : ", " + appInfo) + "}";
    }
}
