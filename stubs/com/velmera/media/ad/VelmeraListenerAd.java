/* Stand-in for the Velmera ad SDK (outside code, an ad service): what the app-open and interstitial
 * ads share, their events handed to the app's VelmeraListener. */
package com.velmera.media.ad;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraListener;

abstract class VelmeraListenerAd extends VelmeraAdBase {
    private VelmeraListener listener;

    VelmeraListenerAd(String positionId, VelmeraAdFormat format) {
        super(positionId, format);
    }

    public void setAdListener(VelmeraListener listener) {
        this.listener = listener;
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
