/*
 * Adapts a Velmera rewarded ad to WindMill's custom reward contract. loadAd creates the ad from
 * the placement id, passes WindMill's local extras through and attaches a listener. The listener
 * turns Velmera's load, display, hide, click and reward callbacks into WindMill calls. The
 * rewardedAd field is shared by showAd, isReady, notifyBiddingResult and destroyAd. loadAd
 * replaces it and destroyAd clears it to null.
 */
package com.velrilio.limo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraRewardListener;
import com.velmera.media.ad.VelmeraRewarded;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;

import java.util.HashMap;
import java.util.Map;

/**
 * Rewarded adapter. VelmeraRewarded is built from placementId alone, and the context is never used.
 */
public class LimoCustomerReward extends WMCustomRewardAdapter {
    private final String TAG = getClass().getSimpleName();
    private VelmeraRewarded rewardedAd;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        try {
            String placementId = (String) serverExtras.get("placementId");
            Log.d(TAG, "loadAd:" + placementId);
            // Each load replaces the previous ad object with a new one.
            rewardedAd = new VelmeraRewarded(placementId);
            // localExtras are handed to the Velmera ad as given.
            rewardedAd.setLocalExtra(localExtras);
            rewardedAd.setAdListener(new VelmeraRewardListener() {
                @Override
                public void onAdLoad(VelmeraAdInfo velmeraAdInfo) {
                    Log.d(TAG, "onAdLoad");
                    // The price is truncated to an int: 15.7 is reported as the bid "15".
                    int price = (int) velmeraAdInfo.getPrice();
                    // The bid is reported only when getBiddingType() returns 1, and always before
                    // callLoadSuccess.
                    if (getBiddingType() == 1){
                        callLoadBiddingSuccess(new BidPrice(String.valueOf(price)));
                    }
                    callLoadSuccess();
                }

                @Override
                public void onAdLoadFail(String positionId, VelmeraError velmeraError) {
                    Log.d(TAG, "onError " + velmeraError.getCode() + ":" + velmeraError.getMessage());
                    // Velmera's error code and message are passed through to WindMill unchanged.
                    callLoadFail(new WMAdapterError(velmeraError.getCode(), velmeraError.getMessage()));
                }

                @Override
                public void onAdDisplayed(VelmeraAdInfo velmeraAdInfo) {
                    Log.d(TAG, "onAdDisplayed");
                    callVideoAdShow();
                }

                @Override
                public void onAdDisplayedFailed(VelmeraAdInfo velmeraAdInfo, VelmeraError velmeraError) {
                    Log.d(TAG, "onAdDisplayedFailed");
                    // A display failure is reported to WindMill as a video play error.
                    callVideoAdPlayError(new WMAdapterError(velmeraError.getCode(), velmeraError.getMessage()));
                }

                @Override
                public void onAdHidden(VelmeraAdInfo velmeraAdInfo) {
                    Log.d(TAG, "onAdHidden");
                    callVideoAdClosed();
                }

                @Override
                public void onAdClicked(VelmeraAdInfo velmeraAdInfo) {
                    Log.d(TAG, "onAdClicked");
                    callVideoAdClick();
                }

                @Override
                public void onUserReward(VelmeraAdInfo velmeraAdInfo) {
                    // Each Velmera reward callback reports the reward as granted, and the ad info
                    // is not inspected.
                    callVideoAdReward(true);
                }
            });
            rewardedAd.loadAd();
        } catch (Throwable th) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), th.getMessage()));
        }
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> hashMap, Map<String, Object> serverMap) {
        try {
            // Only the existence of an ad object is checked here, not isReady, so a show can be
            // requested before loading has finished.
            if (rewardedAd != null) {
                rewardedAd.showAd();
                return;
            }
            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "成功加载广告后再进行广告展示!"));
        } catch (Throwable th) {
            // A throw from showAd becomes a play error carrying the throwable's message.
            callVideoAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), th.getMessage()));
        }
    }

    public void notifyBiddingResult(boolean win, String price, Map<String, Object> extra) {
        Log.d(TAG, "notifyBiddingResult " + win + ":" + price);
        // Without an ad object the bidding result is ignored.
        if (rewardedAd == null) {
            return;
        }
        if (win) {
            // price is parsed with Double.parseDouble outside any try, so a non-numeric or null
            // price throws to the caller.
            rewardedAd.winNotice(Double.parseDouble(price));
        } else {
            rewardedAd.lossNotice(new VelmeRaLossInfo(Double.parseDouble(price)));
        }
    }

    @Override
    public boolean isReady() {
        // Returns false before loadAd and after destroyAd. Otherwise it defers to Velmera's
        // readiness.
        if (rewardedAd != null) {
            return rewardedAd.isReady();
        }
        return false;
    }
    @Override
    public void destroyAd() {
        if (rewardedAd != null) {
            // Clearing the field makes isReady false and sends showAd down its play-error path.
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }
}
