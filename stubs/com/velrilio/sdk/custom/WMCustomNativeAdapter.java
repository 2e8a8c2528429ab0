/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the base of a native (feed) adapter. */
package com.velrilio.sdk.custom;

import com.velrilio.sdk.natives.WMNativeAdData;

import java.util.List;

public abstract class WMCustomNativeAdapter extends WMCustomBaseAdapter {

    /** True when the network renders the ad view itself (express ads). */
    public boolean isExpressRender() {
        return false;
    }

    /** The loaded ads, handed on to the app's onFeedAdLoad as they are. */
    public void callLoadSuccess(List<WMNativeAdData> list) {
        event(Mediation.LOAD_SUCCESS, list);
    }

    public void callNativeAdShow(WMNativeAdData data) {
        event(Mediation.SHOW, data);
    }

    public void callNativeAdClick(WMNativeAdData data) {
        event(Mediation.CLICK, data);
    }
}
