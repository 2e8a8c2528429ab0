/*
 * Stand-in for the LY ad SDK (outside code, an ad service): the loader of every ad format and its
 * load listeners. Each answers once on the main thread: the ad, or onError (a blank code id is a
 * parameter error, a code id absent from the ad data's "ly" fills a no-fill).
 */
package com.leyou.sdk.ads.interfaces;

import com.leyou.sdk.ads.api.BannerAd;
import com.leyou.sdk.ads.api.FeedAd;
import com.leyou.sdk.ads.api.InterstitialAd;
import com.leyou.sdk.ads.api.NativeExpressAd;
import com.leyou.sdk.ads.api.RewardVideoAd;
import com.leyou.sdk.ads.api.SplashAd;
import com.leyou.sdk.ads.config.AdCode;

import java.util.List;

public interface FusionAdNative {
    int ERROR_PARAM = 40001;
    int ERROR_NO_FILL = 40004;

    void loadSplashAd(AdCode adCode, SplashAdLoadListener listener);

    void loadInterstitialAd(AdCode adCode, InterstitialAdLoadListener listener);

    void loadRewardVideoAd(AdCode adCode, RewardVideoAdLoadListener listener);

    void loadBannerAd(AdCode adCode, BannerAdLoadListener listener);

    void loadFeedAd(AdCode adCode, FeedAdLoadListener listener);

    void loadNativeExpressAd(AdCode adCode, NativeExpressAdLoadListener listener);

    interface SplashAdLoadListener {
        void onError(int code, String message);

        void onSplashAdLoad(SplashAd splashAd);
    }

    interface InterstitialAdLoadListener {
        void onError(int code, String message);

        void onInterstitialAdLoad(InterstitialAd interstitialAd);
    }

    interface RewardVideoAdLoadListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(RewardVideoAd rewardVideoAd);
    }

    interface BannerAdLoadListener {
        void onError(int code, String message);

        void onBannerAdLoad(BannerAd bannerAd);
    }

    interface FeedAdLoadListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<FeedAd> feedAds);
    }

    interface NativeExpressAdLoadListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<NativeExpressAd> expressAds);
    }
}
