/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): an interstitial ad.
 * Loading and showing are custom.WMFullScreenAd's; this hands the events to its listener.
 */
package com.velrilio.sdk.interstitial;

import android.app.Activity;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.custom.WMFullScreenAd;
import com.velrilio.sdk.models.AdInfo;

public class WMInterstitialAd extends WMFullScreenAd {
    private WMInterstitialAdListener listener;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        super(activity, request, WMCustomInterstitialAdapter.class);
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLoadSuccess(String placementId) {
        if (listener != null) listener.onInterstitialAdLoadSuccess(placementId);
    }

    @Override
    protected void onLoadError(WindMillError error, String placementId) {
        if (listener != null) listener.onInterstitialAdLoadError(error, placementId);
    }

    @Override
    protected void onPlayError(WindMillError error, String placementId) {
        if (listener != null) listener.onInterstitialAdPlayError(error, placementId);
    }

    @Override
    protected void onAdEvent(String event, Object arg, AdInfo info) {
        if (listener == null) return;
        switch (event) {
            case Mediation.SHOW:
                listener.onInterstitialAdPlayStart(info);
                break;
            case Mediation.COMPLETE:
                listener.onInterstitialAdPlayEnd(info);
                break;
            case Mediation.CLICK:
                listener.onInterstitialAdClicked(info);
                break;
            case Mediation.CLOSE:
                listener.onInterstitialAdClosed(info);
                break;
            default:
                break;
        }
    }
}
