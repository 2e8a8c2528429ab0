/*
 * Adapts a Velmera interstitial ad to WindMill's custom interstitial contract. loadAd creates the
 * ad from the placement id, attaches a listener and starts loading. The listener translates
 * Velmera's load, display, hide and click callbacks into WindMill's load and video-ad calls.
 * showAd, isReady, notifyBiddingResult and destroyAd all work on the interstitialAd field, which
 * loadAd replaces and destroyAd clears. showAd therefore needs a completed load to succeed.
 */
package com.velrilio.limo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraListener;
import com.velmera.media.ad.VelmeraInterstitial;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;

import java.util.HashMap;
import java.util.Map;

/**
 * Interstitial adapter. VelmeraInterstitial is built from placementId alone, so the context is never
 * checked or used.
 */
public class LimoCustomerInterstitial extends WMCustomInterstitialAdapter {
    private final String TAG = getClass().getSimpleName();
    private VelmeraInterstitial interstitialAd;

    @Override
    public void loadAd(Context context, Map<String, Object> localMap, Map<String, Object> serverMap) {
        try {
            String placementId = (String)serverMap.get("placementId");
            Log.d(TAG, "loadAd:" + placementId);
            // Each load builds a new VelmeraInterstitial, and the listener is set on it before
            // loadAd is called.
            interstitialAd = new VelmeraInterstitial(placementId);

            interstitialAd.setAdListener(new VelmeraListener() {
                @Override
                public void onAdLoad(VelmeraAdInfo velmeraAdInfo) {
                    // The price is cast to an int, which drops any fraction: a price of 8.6 is
                    // reported as "8".
                    int price = (int) velmeraAdInfo.getPrice();
                    Log.d(TAG, "onAdLoad");
                    // A bid price is reported only when getBiddingType() returns 1.
                    // callLoadSuccess is always called afterwards.
                    if (getBiddingType() == 1){
                        callLoadBiddingSuccess(new BidPrice(String.valueOf(price)));
                    }
                    callLoadSuccess();
                }

                @Override
                public void onAdLoadFail(String positionId, VelmeraError velmeraError) {
                    Log.d(TAG, "onAdLoadFail:" + velmeraError.getCode() + ":" + velmeraError.getMessage());
                    // Velmera's error code and message are forwarded unchanged as the WindMill
                    // load error.
                    callLoadFail(new WMAdapterError(velmeraError.getCode(), velmeraError.getMessage()));
                }

                @Override
                public void onAdDisplayed(VelmeraAdInfo velmeraAdInfo) {
                    Log.d(TAG, "onAdShow");
                    // Display events map onto WindMill's video show, play-error, close and click
                    // calls.
                    callVideoAdShow();
                }

                @Override
                public void onAdDisplayedFailed(VelmeraAdInfo velmeraAdInfo, VelmeraError velmeraError) {
                    Log.d(TAG, "onAdDisplayedFailed");
                    callVideoAdPlayError(new WMAdapterError(velmeraError.getCode(), velmeraError.getMessage()));
                }

                @Override
                public void onAdHidden(VelmeraAdInfo velmeraAdInfo) {
                    Log.d(TAG, "onAdClose");
                    callVideoAdClosed();
                }

                @Override
                public void onAdClicked(VelmeraAdInfo velmeraAdInfo) {
                    Log.d(TAG, "onAdVideoBarClick");
                    callVideoAdClick();
                }
            });
            interstitialAd.loadAd();
        } catch (Throwable th) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "catch limo loadAd error " + th.getMessage()));
        }
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> hashMap, Map<String, Object> serverMap) {
        try {
            // Showing needs both a built ad and Velmera reporting it ready. Otherwise a play error
            // with a fixed message is sent instead.
            if (interstitialAd != null && isReady()) {
                interstitialAd.showAd();
                return;
            }
            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "成功加载广告后再进行广告展示！"));
        } catch (Throwable th) {
            // Exceptions raised by showAd are reported as play errors, not thrown to WindMill.
            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "catch limo presentVideoAd error " + th.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Returns false before loadAd and after destroyAd. Otherwise it defers to Velmera's own
        // readiness.
        if (interstitialAd != null) {
            return interstitialAd.isReady();
        }
        return false;
    }

    public void notifyBiddingResult(boolean win, String price, Map<String, Object> extra) {
        Log.d(TAG, "notifyBiddingResult " + win + ":" + price);
        // Without an ad object the auction result is dropped.
        if (interstitialAd == null) {
            return;
        }
        if (win) {
            // price is parsed as a double with no catch, so a null or malformed price throws to
            // the caller.
            interstitialAd.winNotice(Double.parseDouble(price));
        } else {
            interstitialAd.lossNotice(new VelmeRaLossInfo(Double.parseDouble(price)));
        }
    }

    @Override
    public void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            // Clearing the field makes isReady false and makes showAd report a play error until
            // the next load.
            interstitialAd = null;
        }
    }
}
