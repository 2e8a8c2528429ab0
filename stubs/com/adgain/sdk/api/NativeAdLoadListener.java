/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): the answer to
 * NativeUnifiedAd.loadAd, on the main thread.
 */
package com.adgain.sdk.api;

import java.util.List;

public interface NativeAdLoadListener {
    void onAdLoad(List<NativeAdData> adDataList);

    void onAdError(AdError adError);
}
