/*
 * Stand-in for the Qumeng ad SDK (outside code, an ad service): one loaded ad, its price, its bid
 * notices, and the ways to show it with their listeners.
 */
package com.qumeng.advlib.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

public interface IMultiAdObject {
    int getECPM();

    void winNotice(int price);

    void lossNotice(int winPrice, String code, String winChannel);

    void setADStateListener(ADStateListener listener);

    void setOnMediaStateListener(MediaStateListener listener);

    void setDownloadListener(IAppDownloadListener listener);

    /** Renders a banner ad into the container. */
    void bindView(ViewGroup container, ADEventListener listener);

    void showSplashView(ViewGroup container, SplashEventListener listener);

    void showInteractionAd(Activity activity, AdRequestParam.ADInteractionListener listener);

    void showRewardVideo(Activity activity, AdRequestParam.ADRewardVideoListener listener);

    void destroy();

    /** eventType 2: the user closed the ad. */
    interface ADStateListener {
        void onAdEvent(int eventType, Bundle bundle);
    }

    interface ADEventListener {
        void onAdClick();

        void onADExposed();

        void onAdFailed(String errorMsg);
    }

    interface MediaStateListener {
        void onVideoReady();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();

        void onVideoStop();
    }

    interface SplashEventListener {
        void onObShow();

        void onObClicked();

        void onObTimeOver();

        void onObSkip();
    }
}
