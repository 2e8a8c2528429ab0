/*
 * Fills the feed half of the LyNativeAd flow: it requests self-rendered feed ads with itself as
 * listener and wraps each one with a null express slot. It then passes the raw ads and their
 * wrappers to onLoaded, which picks the top eCPM and reports the list.
 */
package com.velrilio.ly;

import com.leyou.sdk.ads.api.FeedAd;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.FusionAdNative;
import com.velrilio.ly.compat.v4.LyNativeAdDataV4;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads Leyou feed ads, which the app renders itself from their title, description, CTA and
 * images.
 */
public class LyNativeUnifiedAd extends LyNativeAd implements FusionAdNative.FeedAdLoadListener {

    public LyNativeUnifiedAd(WMCustomNativeAdapter adAdapter, AdListener listener) {
        super(adAdapter, listener);
    }

    /**
     * The SDK answers this request through onFeedAdLoad on this same object.
     */
    @Override
    void load(FusionAdNative adNative, AdCode adCode) {
        adNative.loadFeedAd(adCode, this);
    }

    @Override
    public void onFeedAdLoad(List<FeedAd> feedAds) {
        // A null answer is treated as an empty list, so it ends as the no-fill error rather than
        // an exception.
        List<FeedAd> ads = feedAds != null ? feedAds : new ArrayList<>();
        List<LyNativeAdDataV4> dataList = new ArrayList<>();
        for (FeedAd feedAd : ads) {
            // The express slot is null, so getLyAds returns this feed ad for bid reports.
            dataList.add(new LyNativeAdDataV4(feedAd, null, adAdapter));
        }
        onLoaded(ads, dataList);
    }
}
