/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the base of a splash adapter. */
package com.velrilio.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.splash.IWMSplashEyeAd;

import java.util.Map;

public abstract class WMCustomSplashAdapter extends WMCustomBaseAdapter {

    /** Loads without a container; by default through the older form below. */
    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        loadAd(context, null, localExtra, serverExtra);
    }

    /** The older load form, for adapters written against it. */
    public void loadAd(Context context, ViewGroup container, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), getClass().getName() + " has no load"));
    }

    /** Shows the loaded splash inside container; by default through the older form below. */
    public void showAd(ViewGroup container, Map<String, Object> serverExtra) {
        Context context = container.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        showAd(context instanceof Activity ? (Activity) context : null, container, serverExtra);
    }

    /** The older show form, for adapters written against it. */
    public void showAd(Activity activity, ViewGroup container, Map<String, Object> localExtra) {
        callSplashAdShowError(new WMAdapterError(TBError.ERROR_ADN_SHOW.getErrorCode(), getClass().getName() + " has no show"));
    }

    public IWMSplashEyeAd getSplashEyeAd() {
        return null;
    }

    public void callSplashAdShow() {
        event(Mediation.SHOW, null);
    }

    public void callSplashAdShowError(WMAdapterError error) {
        event(Mediation.SHOW_ERROR, error);
    }

    public void callSplashAdClick() {
        event(Mediation.CLICK, null);
    }

    public void callSplashAdSkipped() {
        event(Mediation.SKIP, null);
    }

    public void callSplashAdClosed() {
        event(Mediation.CLOSE, null);
    }
}
