/*
 * Connects the leyou interstitial SDK to the WM custom interstitial contract. load sends a muted
 * request through FusionAdNative. onInterstitialAdLoad then stores the ad and sets isReady, while
 * onError or a null ad report callLoadFail with the SDK's code or 0. showAd needs both the stored
 * ad and isReady; it attaches this adapter as listener and shows the ad, after which show, close
 * and click events go to the video callbacks. Bidding outcomes go to LyBidCompat with the stored
 * ad.
 */
package com.velrilio.ly;

import android.app.Activity;
import android.content.Context;

import com.leyou.sdk.ads.AdSdk;
import com.leyou.sdk.ads.api.InterstitialAd;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.FusionAdNative;
import com.velrilio.ly.compat.LyBidCompat;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class LyCustomerInterstitialAdapter extends WMCustomInterstitialAdapter implements InterstitialAd.AdInteractionListener, FusionAdNative.InterstitialAdLoadListener {

    /**
     * Set by a successful load; cleared on a new load, by destroyAd and after a show attempt.
     */
    private boolean isReady = false;
    private InterstitialAd mInterstitialAd;

    private void load(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            isReady = false;
            if (context == null) {
                callLoadFail(new WMAdapterError(0, "context is null"));
                return;
            }
            // A null serverExtra throws here and the catch below reports it as a load failure with
            // code 0.
            String placementId = (String) serverExtra.get("placementId");


            FusionAdNative fusionAdNative = AdSdk.getAdManager().createAdNative(context);

            //绑定需要的参数，静音加载
            AdCode adCode = new AdCode.Builder()
                    .setCodeId(placementId)
                    .setMute(true)
                    .build();
            fusionAdNative.loadInterstitialAd(adCode, this);
        } catch (Throwable th) {
            callLoadFail(new WMAdapterError(0, th.getMessage()));
        }

    }





    @Override
    public void destroyAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdInteractionListener(null);
            mInterstitialAd = null;
            isReady = false;
        }
    }

    @Override
    public boolean isReady() {
        //根据第三方sdk api，判断当前缓存广告是否可用
        return isReady && mInterstitialAd != null && mInterstitialAd.isValid();
    }

    @Override
    public void showAd(Activity activity, final HashMap<String, String> localExtra, final Map<String, Object> serverExtra) {
        //展示广告
        try {
            // Failures here use code 1 and callVideoAdPlayError, kept apart from load failures
            // with code 0.
            if (mInterstitialAd != null && isReady) {

                // A null activity returns before isReady is cleared, so the ad stays ready for a
                // later call with a valid activity.
                if (activity == null) {
                    callVideoAdPlayError(new WMAdapterError(1, "activity is null"));
                    return;
                }
                mInterstitialAd.setAdInteractionListener(this);

                mInterstitialAd.showAd(activity);

            } else {
                callVideoAdPlayError(new WMAdapterError(1, "ad is no ready"));
            }
            // After a show or a not-ready error the flag is false, so a second showAd on the same
            // ad gets the not-ready error unless a new load succeeds; an exception skips this
            // line.
            isReady = false;
        } catch (Throwable th) {
            callVideoAdPlayError(new WMAdapterError(1, th.getMessage()));
        }
    }


    public void loadAd(Activity activity, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(activity, localExtra, serverExtra);
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(context, localExtra, serverExtra);

    }



    @Override
    public void notifyBiddingResult(WMBidResult result) {

        if (result == null) {
            return;
        }
        // On a win the loss price is passed, on a loss the win price.
        LyBidCompat.report(mInterstitialAd, result.isWin, result.isWin ? result.lossEcpm : result.winEcpm);
    }

    /**
     * 竞价结果通知上层
     */
    public void notifyBiddingResult(boolean isWin, String price, Map<String,Object> localExtra) {
        LyBidCompat.report(mInterstitialAd, isWin, price);
    }

    /**
     * **************  全屏广告生命周期回调 *******************
     **/

    @Override
    public void onAdShow() {
        callVideoAdShow();
    }

    @Override
    public void onAdClose() {
        //广告完全被关闭
        callVideoAdClosed();

    }

    @Override
    public void onAdClicked() {
        //广告点击
        callVideoAdClick();
    }

    @Override
    public void onInterstitialAdLoad(InterstitialAd interstitialAd) {

        if (interstitialAd == null) {
            callLoadFail(new WMAdapterError(0, "Ad is null"));
            return;
        }
        this.mInterstitialAd = interstitialAd;
        isReady = true;
        // When getBiddingType() returns 1, the eCPM is sent as a bid price before callLoadSuccess.
        if (getBiddingType() == 1) {
            String price = String.valueOf(interstitialAd.getEcpm());
            callLoadBiddingSuccess(new BidPrice(price));
        }
        callLoadSuccess();
    }

    @Override
    public void onError(int code, String message) {

        // Load errors keep the SDK's code and message.
        callLoadFail(new WMAdapterError(code, message));
    }
}
