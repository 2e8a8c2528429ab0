/* Stand-in for the Velmera ad SDK (outside code, an ad service): the app-open (splash) ad, shown
 * in the container the app gives; its load params are VelmeraAppOpenPlatformParamsImpl. */
package com.velmera.media.ad;

import android.view.ViewGroup;

import com.velmera.impl.params.VelmeraAppOpenPlatformParamsImpl;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraListener;
import com.velmera.media.adapter.params.VelmeraPlatformParams;

public class VelmeraAppOpen extends VelmeraAdBase {
    private final int timeOut;
    private VelmeraListener listener;

    public VelmeraAppOpen(String positionId, int timeOut) {
        super(positionId, VelmeraAdFormat.APPOPEN);
        this.timeOut = timeOut;
    }

    public void setAdListener(VelmeraListener listener) {
        this.listener = listener;
    }

    public void showAd(ViewGroup container) {
        show(container);
    }

    @Override
    VelmeraPlatformParams params(String unitId, VelmeraAdInfo requestInfo) {
        return new VelmeraAppOpenPlatformParamsImpl(unitId, null, timeOut, timeOut, null, null, requestInfo);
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
