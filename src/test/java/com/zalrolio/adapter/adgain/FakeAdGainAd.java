/*
 * Implements NativeAdData with four package-private fields that a test sets before wrapping:
 * pattern type, interactive type, price and image list feed their getters. Every other method
 * returns a fixed value or does nothing, so only those four can sway the wrapper's mapping.
 */
package com.zalrolio.adapter.adgain;

import android.view.View;
import android.view.ViewGroup;

import com.adgain.sdk.api.AdAppInfo;
import com.adgain.sdk.api.AdGainImage;
import com.adgain.sdk.api.NativeAdData;
import com.adgain.sdk.api.NativeAdEventListener;

import java.util.List;

/** An AdGain ad with the values a test sets, for the rules of AdGainNativeAdData. */
class FakeAdGainAd implements NativeAdData {
    /**
     * The defaults 1 and 1 make a single-image ad that opens a page, in NativeAdData's codes;
     * price starts at 0 and images at null.
     */
    int patternType = 1;
    int interactiveType = 1;
    double price;
    List<AdGainImage> images;

    @Override public String getTitle() { return "fake"; }
    @Override public String getDesc() { return ""; }
    @Override public String getCTAText() { return ""; }
    @Override public String getIconUrl() { return ""; }
    /**
     * Returned as is, even when null, so a test can check how the wrapper handles a missing list.
     */
    @Override public List<AdGainImage> getImageList() { return images; }
    @Override public int getAdPatternType() { return patternType; }
    @Override public int getAdInteractiveType() { return interactiveType; }
    @Override public double getPrice() { return price; }
    @Override public View getFeedView() { return null; }
    @Override public int getVideoWidth() { return 0; }
    @Override public int getVideoHeight() { return 0; }
    @Override public int getVideoDuration() { return 0; }
    /**
     * Null for every interactive type, a download ad of type 3 included.
     */
    @Override public AdAppInfo getAdAppInfo() { return null; }
    @Override public void setNativeAdEventListener(NativeAdEventListener listener) { }
    @Override public void setNativeAdMediaListener(NativeAdMediaListener listener) { }
    @Override public void bindViewForInteraction(View container, List<View> clickViews, NativeAdEventListener listener) { }
    @Override public void bindMediaView(ViewGroup mediaContainer, NativeAdMediaListener listener) { }
    @Override public View getWidgetView(int degreeX, int degreeY) { return null; }
    @Override public void startVideo() { }
    @Override public void pauseVideo() { }
    @Override public void resumeVideo() { }
    @Override public void stopVideo() { }
    @Override public void setVideoMute(boolean mute) { }
    @Override public void destroy() { }
}
