/* Stand-in for the Velmera ad SDK (outside code, an ad service): the app-open (splash) ad, shown
 * in the container the app gives; its load params are VelmeraAppOpenPlatformParamsImpl. */
package com.velmera.media.ad;

import android.view.ViewGroup;

import com.velmera.impl.params.VelmeraAppOpenPlatformParamsImpl;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.adapter.params.VelmeraPlatformParams;

public class VelmeraAppOpen extends VelmeraListenerAd {
    private final int timeOut;

    public VelmeraAppOpen(String positionId, int timeOut) {
        super(positionId, VelmeraAdFormat.APPOPEN);
        this.timeOut = timeOut;
    }

    public void showAd(ViewGroup container) {
        show(container);
    }

    @Override
    VelmeraPlatformParams params(String unitId, VelmeraAdInfo requestInfo) {
        return new VelmeraAppOpenPlatformParamsImpl(unitId, null, timeOut, timeOut, null, null, requestInfo);
    }
}
