/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): one loaded native ad. A template
 * ad draws itself in getFeedView(); any other ad is drawn by the app, which binds its views for
 * exposure and clicks and, for a video ad, a media container.
 */
package com.adgain.sdk.api;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface NativeAdData {

    /** Video events of a video ad, on the main thread. */
    interface NativeAdMediaListener {
        void onVideoLoad();

        void onVideoError(AdError adError);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();
    }

    String getTitle();

    String getDesc();

    String getCTAText();

    String getIconUrl();

    List<AdGainImage> getImageList();

    /** 1 single image, 2 video, 3 image group. */
    int getAdPatternType();

    /** 1 opens a page, 2 opens another app, 3 downloads an app. */
    int getAdInteractiveType();

    /** The bidding price (eCPM). */
    double getPrice();

    /** The template view, or null when the app draws the ad. */
    View getFeedView();

    int getVideoWidth();

    int getVideoHeight();

    /** In seconds; 0 without video. */
    int getVideoDuration();

    /** Null unless the ad downloads an app. */
    AdAppInfo getAdAppInfo();

    void setNativeAdEventListener(NativeAdEventListener listener);

    void setNativeAdMediaListener(NativeAdMediaListener listener);

    void bindViewForInteraction(View container, List<View> clickViews, NativeAdEventListener listener);

    void bindMediaView(ViewGroup mediaContainer, NativeAdMediaListener listener);

    /** The interaction widget (shake or twist) for the given angles, or null when none. */
    View getWidgetView(int degreeX, int degreeY);

    void startVideo();

    void pauseVideo();

    void resumeVideo();

    void stopVideo();

    void setVideoMute(boolean mute);

    void destroy();
}
