/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): what the interstitial and
 * the rewarded video share. loadAd loads the placement (see Mediation); showAd shows the winner full
 * screen. Each subclass turns the events into its own listener's calls.
 */
package com.velrilio.sdk.custom;

import android.app.Activity;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.WMAdRequest;

import java.util.HashMap;

public abstract class WMFullScreenAd {
    private final Activity activity;
    private final WMAdRequest request;
    private final Class<? extends WMCustomFullScreenAdapter> kind;
    private Mediation.Load load;
    private boolean shown;

    protected WMFullScreenAd(Activity activity, WMAdRequest request, Class<? extends WMCustomFullScreenAdapter> kind) {
        this.activity = activity;
        this.request = request;
        this.kind = kind;
    }

    protected abstract void onLoadSuccess(String placementId);

    protected abstract void onLoadError(WindMillError error, String placementId);

    protected abstract void onPlayError(WindMillError error, String placementId);

    /** SHOW, COMPLETE, REWARD, CLICK and CLOSE; arg is the adapter's argument (REWARD's flag). */
    protected abstract void onAdEvent(String event, Object arg, AdInfo info);

    public void loadAd() {
        String placementId = request.getPlacementId();
        shown = false;
        if (load != null) load.destroy();
        load = Mediation.load(activity, placementId, kind, request.getLocalExtra(), new Mediation.Listener() {
            @Override
            public void onLoaded(Mediation.Slot winner) {
                onLoadSuccess(placementId);
            }

            @Override
            public void onLoadFailed(WindMillError error) {
                onLoadError(error, placementId);
            }

            @Override
            public void onAdEvent(String event, Object arg, Mediation.Slot winner) {
                if (Mediation.SHOW_ERROR.equals(event)) {
                    WMAdapterError error = (WMAdapterError) arg;
                    onPlayError(error == null ? WindMillError.ERROR_AD_ADAPTER_PLAY
                            : new WindMillError(error.getErrorCode(), error.getMessage()), placementId);
                } else {
                    WMFullScreenAd.this.onAdEvent(event, arg, winner.adInfo());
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
            onPlayError(new WindMillError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "ad not ready"), request.getPlacementId());
            return;
        }
        shown = true;
        Mediation.Slot winner = load.winner();
        try {
            ((WMCustomFullScreenAdapter) winner.adapter()).showAd(activity, options == null ? new HashMap<>() : options, winner.serverExtra());
        } catch (Throwable error) {
            onPlayError(new WindMillError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), String.valueOf(error)), request.getPlacementId());
        }
    }

    public void destroy() {
        if (load != null) load.destroy();
    }
}
