/*
 * Fills the express half of the LyNativeAd flow: it asks the SDK for express ads with itself as
 * listener and wraps each returned ad with a null feed slot. It then hands the raw ads, used for
 * the eCPM, and the wrappers to onLoaded.
 */
package com.velrilio.ly;

import com.leyou.sdk.ads.api.NativeExpressAd;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.FusionAdNative;
import com.velrilio.ly.compat.v4.LyNativeAdDataV4;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads Leyou express ads, whose view the SDK renders.
 */
public class LyNativeExpressAd extends LyNativeAd implements FusionAdNative.NativeExpressAdLoadListener {

    public LyNativeExpressAd(WMCustomNativeAdapter adAdapter, AdListener listener) {
        super(adAdapter, listener);
    }

    /**
     * The delegate itself is the load listener, so the SDK's answer comes back to
     * onNativeExpressAdLoad on this object.
     */
    @Override
    void load(FusionAdNative adNative, AdCode adCode) {
        adNative.loadNativeExpressAd(adCode, this);
    }

    @Override
    public void onNativeExpressAdLoad(List<NativeExpressAd> expressAds) {
        // A null answer becomes an empty list, which onLoaded reports as a no-fill instead of
        // failing on null.
        List<NativeExpressAd> ads = expressAds != null ? expressAds : new ArrayList<>();
        List<LyNativeAdDataV4> dataList = new ArrayList<>();
        for (NativeExpressAd expressAd : ads) {
            // Passing null for the feed ad marks this data as express, which is why getLyAds falls
            // back to getLyExpressAd for it.
            dataList.add(new LyNativeAdDataV4(null, expressAd, adAdapter));
        }
        // The raw ads go along so onLoaded can take the highest eCPM from them.
        onLoaded(ads, dataList);
    }
}
