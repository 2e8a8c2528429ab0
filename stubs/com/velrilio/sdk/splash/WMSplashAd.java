/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): a splash ad. loadAdAndShow
 * loads the placement (see custom.Mediation) and shows the winner inside the given container.
 */
package com.velrilio.sdk.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;

public class WMSplashAd {
    private final Activity activity;
    private final WMSplashAdRequest request;
    private WMSplashAdListener listener;
    private Mediation.Load load;

    public WMSplashAd(Activity activity, WMSplashAdRequest request) {
        this.activity = activity;
        this.request = request;
    }

    public void setSplashAdListener(WMSplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAdAndShow(ViewGroup container) {
        String placementId = request.getPlacementId();
        load = Mediation.load(activity, placementId, WMCustomSplashAdapter.class, request.getLocalExtra(), new Mediation.Listener() {
            @Override
            public void onLoaded(Mediation.Slot winner) {
                if (listener != null) listener.onSplashAdSuccessLoad(placementId);
                WMCustomSplashAdapter adapter = (WMCustomSplashAdapter) winner.adapter();
                try {
                    if (!adapter.isReady()) {
                        presentError(new WindMillError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "ad not ready"));
                        return;
                    }
                    adapter.showAd(container, winner.serverExtra());
                } catch (Throwable error) {
                    presentError(new WindMillError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), String.valueOf(error)));
                }
            }

            @Override
            public void onLoadFailed(WindMillError error) {
                if (listener != null) listener.onSplashAdFailToLoad(error, placementId);
            }

            @Override
            public void onAdEvent(String event, Object arg, Mediation.Slot winner) {
                if (listener == null) return;
                switch (event) {
                    case Mediation.SHOW:
                        listener.onSplashAdSuccessPresent(winner.adInfo());
                        break;
                    case Mediation.SHOW_ERROR:
                        WMAdapterError error = (WMAdapterError) arg;
                        presentError(error == null ? WindMillError.ERROR_AD_ADAPTER_PLAY
                                : new WindMillError(error.getErrorCode(), error.getMessage()));
                        break;
                    case Mediation.CLICK:
                        listener.onSplashAdClicked(winner.adInfo());
                        break;
                    case Mediation.CLOSE:
                        listener.onSplashClosed(winner.adInfo());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void presentError(WindMillError error) {
        if (listener != null) listener.onSplashAdFailToPresent(error, request.getPlacementId());
    }

    public void destroy() {
        if (load != null) load.destroy();
    }
}
