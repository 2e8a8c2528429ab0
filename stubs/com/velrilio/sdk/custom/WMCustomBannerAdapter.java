/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the base of a banner adapter. */
package com.velrilio.sdk.custom;

import android.view.View;

import com.velrilio.sdk.base.WMAdapterError;

public abstract class WMCustomBannerAdapter extends WMCustomBaseAdapter {

    /** The loaded banner's view, which WindMill puts into the app's container. */
    public abstract View getBannerView();

    public void callBannerAdShow() {
        event(Mediation.SHOW, null);
    }

    public void callBannerAdShowError(WMAdapterError error) {
        event(Mediation.SHOW_ERROR, error);
    }

    public void callBannerAdClick() {
        event(Mediation.CLICK, null);
    }

    public void callBannerAdClosed() {
        event(Mediation.CLOSE, null);
    }
}
