/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): an interstitial ad.
 * loadAd loads the placement (see custom.Mediation); showAd shows the winner full screen.
 */
package com.velrilio.sdk.interstitial;

import android.app.Activity;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;

import java.util.HashMap;

public class WMInterstitialAd {
    private final Activity activity;
    private final WMInterstitialAdRequest request;
    private WMInterstitialAdListener listener;
    private Mediation.Load load;
    private boolean shown;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        this.activity = activity;
        this.request = request;
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        String placementId = request.getPlacementId();
        shown = false;
        if (load != null) load.destroy();
        load = Mediation.load(activity, placementId, WMCustomInterstitialAdapter.class, request.getLocalExtra(), new Mediation.Listener() {
            @Override
            public void onLoaded(Mediation.Slot winner) {
                if (listener != null) listener.onInterstitialAdLoadSuccess(placementId);
            }

            @Override
            public void onLoadFailed(WindMillError error) {
                if (listener != null) listener.onInterstitialAdLoadError(error, placementId);
            }

            @Override
            public void onAdEvent(String event, Object arg, Mediation.Slot winner) {
                if (listener == null) return;
                switch (event) {
                    case Mediation.SHOW:
                        listener.onInterstitialAdPlayStart(winner.adInfo());
                        break;
                    case Mediation.COMPLETE:
                        listener.onInterstitialAdPlayEnd(winner.adInfo());
                        break;
                    case Mediation.SHOW_ERROR:
                        WMAdapterError error = (WMAdapterError) arg;
                        listener.onInterstitialAdPlayError(error == null ? WindMillError.ERROR_AD_ADAPTER_PLAY
                                : new WindMillError(error.getErrorCode(), error.getMessage()), placementId);
                        break;
                    case Mediation.CLICK:
                        listener.onInterstitialAdClicked(winner.adInfo());
                        break;
                    case Mediation.CLOSE:
                        listener.onInterstitialAdClosed(winner.adInfo());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /** True while a loaded ad is waiting to be shown and its adapter still holds it. */
    public boolean isReady() {
        Mediation.Slot winner = load == null ? null : load.winner();
        return winner != null && !shown && winner.adapter().isReady();
    }

    public void showAd(Activity activity, HashMap<String, String> options) {
        if (!isReady()) {
            if (listener != null) {
                listener.onInterstitialAdPlayError(new WindMillError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "ad not ready"), request.getPlacementId());
            }
            return;
        }
        shown = true;
        Mediation.Slot winner = load.winner();
        try {
            ((WMCustomInterstitialAdapter) winner.adapter()).showAd(activity, options == null ? new HashMap<>() : options, winner.serverExtra());
        } catch (Throwable error) {
            if (listener != null) {
                listener.onInterstitialAdPlayError(new WindMillError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), String.valueOf(error)), request.getPlacementId());
            }
        }
    }

    public void destroy() {
        if (load != null) load.destroy();
    }
}
