/* Stand-in for the WindMill mediation SDK (outside code, an ad service): what interstitial and rewarded adapters share. */
package com.velrilio.sdk.custom;

import android.app.Activity;

import com.velrilio.sdk.base.WMAdapterError;

import java.util.HashMap;
import java.util.Map;

abstract class WMCustomFullScreenAdapter extends WMCustomBaseAdapter {

    /** Shows the loaded ad full screen over activity. */
    public abstract void showAd(Activity activity, HashMap<String, String> localExtra, Map<String, Object> serverExtra);

    public void callVideoAdShow() {
        event(Mediation.SHOW, null);
    }

    public void callVideoAdPlayError(WMAdapterError error) {
        event(Mediation.SHOW_ERROR, error);
    }

    public void callVideoAdClick() {
        event(Mediation.CLICK, null);
    }

    public void callVideoAdPlayComplete() {
        event(Mediation.COMPLETE, null);
    }

    public void callVideoAdSkipped() {
        event(Mediation.SKIP, null);
    }

    public void callVideoAdReward(boolean rewarded) {
        event(Mediation.REWARD, rewarded);
    }

    /** A download the ad started; WindMill only notes it. */
    public void callVideoAdDownload() {
        event(Mediation.DOWNLOAD, null);
    }

    public void callVideoAdClosed() {
        event(Mediation.CLOSE, null);
    }
}
