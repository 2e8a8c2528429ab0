/*
 * Runs an AdGain native load for WindMill and keeps the state the bidding and destroy calls need.
 * loadAd creates a NativeUnifiedAd whose listener sends results to onNativeAdLoad or to
 * callLoadFail. onNativeAdLoad wraps each ad, marks the adapter ready, reports a bid price when
 * asked, and then reports success. notifyBiddingResult and destroyAd act on the same
 * NativeUnifiedAd, and destroyAd nulls it so later bid results are ignored.
 */
package com.zalrolio.adapter.adgain;

import android.content.Context;
import android.util.Log;

import com.adgain.sdk.api.AdError;
import com.adgain.sdk.api.NativeAdData;
import com.adgain.sdk.api.NativeAdLoadListener;
import com.adgain.sdk.api.NativeUnifiedAd;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads AdGain native ads for WindMill. Each load creates a new NativeUnifiedAd, which the ad data
 * objects read back through getNativeAd() to attach their download listener.
 */
public class AdGainCustomerNative extends WMCustomNativeAdapter {

    private static final String TAG = "AdGainCustomerNative";

    /**
     * This is replaced on every load and set to null by destroyAd, so the bid and readiness checks
     * see only the latest load.
     */
    private NativeUnifiedAd nativeUnifiedAd;
    /**
     * This becomes true only after a non-empty ad list arrives, and it is cleared at the start of
     * each load and on destroy.
     */
    private boolean isReady = false;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // Readiness is cleared first, so a reload that fails leaves isReady() false.
            isReady = false;
            // A null serverExtra or a non-String id throws here, and the catch below reports that
            // as a load failure with code 0.
            String placementId = (String) serverExtra.get("placementId");
            Log.d(TAG, "loadAd: " + placementId);
            // A blank placement id is left to the SDK, which answers it with its parameter error.
            // Assigned before loadAd, so the ad data built in onAdLoad finds it through
            // getNativeAd().
            nativeUnifiedAd = new NativeUnifiedAd(context, placementId, new NativeAdLoadListener() {
                @Override
                public void onAdLoad(List<NativeAdData> adDataList) {
                    onNativeAdLoad(adDataList);
                }

                @Override
                public void onAdError(AdError adError) {
                    Log.d(TAG, "onAdError: " + adError);
                    // A null error from the SDK is still reported, with code 0 and an empty
                    // message, so a load never ends without a callback.
                    callLoadFail(adError == null ? new WMAdapterError(0, "")
                            : new WMAdapterError(adError.getErrorCode(), adError.getMessage()));
                }
            });
            // The load starts only after the field is set, so an answer that comes back
            // synchronously still finds the ad through getNativeAd().
            nativeUnifiedAd.loadAd();
        } catch (Throwable th) {
            // Any throwable from building or starting the load becomes a load failure; its message
            // may be null.
            callLoadFail(new WMAdapterError(0, th.getMessage()));
        }
    }

    private void onNativeAdLoad(List<NativeAdData> adDataList) {
        // A null or empty answer is a no-fill, and readiness stays false.
        if (adDataList == null || adDataList.isEmpty()) {
            callLoadFail(new WMAdapterError(0, "ad list is empty"));
            return;
        }
        List<AdGainNativeAdData> list = new ArrayList<>();
        for (NativeAdData adData : adDataList) {
            // Null entries are skipped rather than wrapped.
            if (adData != null) {
                list.add(new AdGainNativeAdData(adData, this));
            }
        }
        isReady = true;
        // With bidding type 1 the first ad's price is reported before callLoadSuccess, in the same
        // decimal string form that AdGainNativeAdData gives its eCPM, e.g. 1550 is bid as "1550.0".
        if (getBiddingType() == 1) {
            callLoadBiddingSuccess(new BidPrice(String.valueOf(adDataList.get(0).getPrice())));
        }
        // The raw List cast lets the list of AdGainNativeAdData be passed where the host's generic
        // list type is expected.
        callLoadSuccess((List) list);
    }

    public NativeUnifiedAd getNativeAd() {
        return nativeUnifiedAd;
    }

    @Override
    public boolean isReady() {
        // Readiness also requires the NativeUnifiedAd, so the adapter is never ready after
        // destroyAd, even if a late answer set the flag.
        return isReady && nativeUnifiedAd != null;
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        // A null result, or one that arrives after destroyAd, is ignored.
        if (result == null || nativeUnifiedAd == null) {
            return;
        }
        // On a win the losing eCPM is reported, and on a loss the winning eCPM.
        if (result.isWin) {
            nativeUnifiedAd.sendWinNotification(result.lossEcpm);
        } else {
            nativeUnifiedAd.sendLossNotification(result.winEcpm);
        }
    }

    @Override
    public void destroyAd() {
        // The null check makes a second destroyAd harmless, and nulling the field keeps later bid
        // reports from reaching a destroyed ad.
        if (nativeUnifiedAd != null) {
            nativeUnifiedAd.destroy();
            nativeUnifiedAd = null;
        }
        isReady = false;
    }
}
