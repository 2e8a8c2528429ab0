/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): exposure, click and render failure
 * of a native ad.
 */
package com.adgain.sdk.api;

public interface NativeAdEventListener {
    void onAdExposed();

    void onAdClicked();

    void onAdRenderFail(AdError adError);
}
