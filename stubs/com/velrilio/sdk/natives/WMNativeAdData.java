/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): one loaded native ad as
 * the app sees it. Adapters subclass it (directly or through WMCustomNativeAdData); what a network
 * has no use for keeps the plain default here.
 */
package com.velrilio.sdk.natives;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.core.api.ad.feed.WMNativeAdInnerData;
import com.velrilio.sdk.models.AdInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class WMNativeAdData {

    public interface NativeAdInteractionListener {
        void onADExposed(AdInfo info);

        void onADClicked(AdInfo info);

        void onADRenderSuccess(AdInfo info, View view, float width, float height);

        void onADError(AdInfo info, WindMillError error);
    }

    public interface NativeADMediaListener {
        void onVideoLoad();

        void onVideoError(WindMillError error);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();
    }

    public interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);
    }

    public interface AppDownloadListener {
        void onIdle();

        void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadFinished(long totalBytes, String fileName, String appName);

        void onInstalled(String fileName, String appName);
    }

    public void setInteractionListener(NativeAdInteractionListener listener) {
    }

    public void setDownloadListener(AppDownloadListener listener) {
    }

    public String getTitle() {
        return null;
    }

    public String getDesc() {
        return null;
    }

    public String getCTAText() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public Bitmap getAdLogo() {
        return null;
    }

    /** 1 opens a page, 2 downloads an app, 0 unknown. */
    public int getInteractionType() {
        return 0;
    }

    /** 2 image, 3 several images, 4 video, 0 unknown. */
    public int getAdPatternType() {
        return 0;
    }

    public int getNetworkId() {
        return 0;
    }

    /**
     * The ad's images (WMImage objects). Raw, so that adapters may list their own WMImage kind.
     */
    @SuppressWarnings("rawtypes")
    public List getImageList() {
        return null;
    }

    public List<String> getImageUrlList() {
        return null;
    }

    public com.velrilio.sdk.core.api.ad.feed.WMImage getVideoCoverImage() {
        return null;
    }

    public boolean isExpressAd() {
        return false;
    }

    public boolean isNativeDrawAd() {
        return false;
    }

    /** An express ad's view, ready once render has run. */
    public View getExpressAdView() {
        return null;
    }

    public void render() {
    }

    public void bindViewForInteraction(Context context, View container, List<View> clickViews, List<View> creativeViews, View dislikeView) {
    }

    public void bindMediaView(Context context, ViewGroup mediaLayout) {
    }

    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImageRes) {
    }

    public void bindDislikeDialog(Activity activity) {
    }

    public View getAdChoice() {
        return null;
    }

    public View getInteractionWidgetView(ViewGroup widgetContainer, int degreeX, int degreeY, int clickViewId) {
        return null;
    }

    public void setAdLogoParams(FrameLayout.LayoutParams layoutParams) {
    }

    public void setCloseViewPosition(int position) {
    }

    public void setMediaViewOption(WMVideoOption option) {
    }

    public void startVideo() {
    }

    public void pauseVideo() {
    }

    public void resumeVideo() {
    }

    public void stopVideo() {
    }

    public void setVideoMute(boolean mute) {
    }

    public void setVideoProgressUpdateInterval(int intervalMs) {
    }

    public long getVideoDuration() {
        return 0;
    }

    public WMNativeAdInnerData getInnerData() {
        return null;
    }

    public Object getOriginNativeAdData() {
        return null;
    }

    public Map<String, Object> getMediaExtraOption() {
        return Collections.emptyMap();
    }

    public void destroy() {
    }
}
