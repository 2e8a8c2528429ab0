/* Stand-in for the Velmera ad SDK (outside code, an ad service): the interstitial ad, shown full
 * screen over the top activity. */
package com.velmera.media.ad;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraListener;

public class VelmeraInterstitial extends VelmeraAdBase {
    private VelmeraListener listener;

    public VelmeraInterstitial(String positionId) {
        super(positionId, VelmeraAdFormat.INTERSTITIAL);
    }

    public void setAdListener(VelmeraListener listener) {
        this.listener = listener;
    }

    public void showAd() {
        show(null);
    }

    @Override
    void onLoaded(VelmeraAdInfo info) {
        listener.onAdLoad(info);
    }

    @Override
    void onLoadFailed(VelmeraError error) {
        listener.onAdLoadFail(positionId, error);
    }

    @Override
    void onShown(VelmeraAdInfo info) {
        listener.onAdDisplayed(info);
    }

    @Override
    void onShowFailed(VelmeraAdInfo info, VelmeraError error) {
        listener.onAdDisplayedFailed(info, error);
    }

    @Override
    void onClicked(VelmeraAdInfo info) {
        listener.onAdClicked(info);
    }

    @Override
    void onHidden(VelmeraAdInfo info) {
        listener.onAdHidden(info);
    }
}
