/*
 * Stand-in for the LY ad SDK (outside code, an ad service): the FusionAdNative that
 * AdSdk.getAdManager().createAdNative gives. Every load answers on the main thread from the ad
 * data's "ly" fills: the fill of the code id becomes the ad (one ad for the native formats); a
 * blank code id is ERROR_PARAM and an id absent from the fills ERROR_NO_FILL, both via onError.
 */
package com.leyou.sdk.ads.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.leyou.sdk.ads.AdSdk;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.FusionAdNative;

import org.json.JSONObject;

import java.util.Collections;
import java.util.function.Consumer;

import standin.AdData;

public final class AdLoader implements FusionAdNative {
    private static final String NETWORK = "ly";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadSplashAd(AdCode adCode, SplashAdLoadListener listener) {
        answer(adCode, listener::onError, fill -> listener.onSplashAdLoad(new SplashAd(context, adCode.getCodeId(), fill)));
    }

    @Override
    public void loadInterstitialAd(AdCode adCode, InterstitialAdLoadListener listener) {
        answer(adCode, listener::onError,
                fill -> listener.onInterstitialAdLoad(new InterstitialAd(context, adCode.getCodeId(), fill)));
    }

    @Override
    public void loadRewardVideoAd(AdCode adCode, RewardVideoAdLoadListener listener) {
        answer(adCode, listener::onError,
                fill -> listener.onRewardVideoAdLoad(new RewardVideoAd(context, adCode.getCodeId(), fill)));
    }

    @Override
    public void loadBannerAd(AdCode adCode, BannerAdLoadListener listener) {
        answer(adCode, listener::onError, fill -> listener.onBannerAdLoad(new BannerAd(context, adCode.getCodeId(), fill)));
    }

    @Override
    public void loadFeedAd(AdCode adCode, FeedAdLoadListener listener) {
        answer(adCode, listener::onError,
                fill -> listener.onFeedAdLoad(Collections.singletonList(new FeedAd(context, adCode.getCodeId(), fill))));
    }

    @Override
    public void loadNativeExpressAd(AdCode adCode, NativeExpressAdLoadListener listener) {
        answer(adCode, listener::onError, fill -> listener.onNativeExpressAdLoad(
                Collections.singletonList(new NativeExpressAd(context, adCode.getCodeId(), fill))));
    }

    private interface ErrorSink {
        void onError(int code, String message);
    }

    private void answer(AdCode adCode, ErrorSink error, Consumer<JSONObject> loaded) {
        String codeId = adCode == null ? null : adCode.getCodeId();
        handler.post(() -> {
            if (codeId == null || codeId.trim().isEmpty()) {
                error.onError(ERROR_PARAM, "code id is empty");
                return;
            }
            JSONObject fill = AdData.fill(NETWORK, codeId);
            if (fill == null) {
                error.onError(ERROR_NO_FILL, "no ad for code id " + codeId);
                return;
            }
            Log.d(AdSdk.TAG, "loaded " + codeId + " ecpm " + fill.opt("ecpm"));
            loaded.accept(fill);
        });
    }
}
