/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): a native (feed) ad load.
 * loadAd loads the placement (see custom.Mediation) and hands the winning adapter's WMNativeAdData
 * objects to onFeedAdLoad as they are.
 */
package com.velrilio.sdk.natives;

import android.content.Context;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WMNativeAd {
    private final Context context;
    private final WMNativeAdRequest request;
    private WMNativeAdLoadListener listener;
    private Mediation.Load load;

    public WMNativeAd(Context context, WMNativeAdRequest request) {
        this.context = context;
        this.request = request;
    }

    public void setNativeAdLoadListener(WMNativeAdLoadListener listener) {
        this.listener = listener;
    }

    /** Loads up to count ads (the adapters here deliver what their network fills). */
    public void loadAd(int count) {
        String placementId = request.getPlacementId();
        if (load != null) load.destroy();
        Map<String, Object> localExtra = request.getLocalExtra();
        localExtra.put("ad_count", count);
        load = Mediation.load(context, placementId, WMCustomNativeAdapter.class, localExtra, new Mediation.Listener() {
            @Override
            public void onLoaded(Mediation.Slot winner) {
                List<WMNativeAdData> ads = winner.nativeAds() != null ? winner.nativeAds() : new ArrayList<>();
                if (listener != null) listener.onFeedAdLoad(ads, placementId);
            }

            @Override
            public void onLoadFailed(WindMillError error) {
                if (listener != null) listener.onError(error, placementId);
            }

            @Override
            public void onAdEvent(String event, Object arg, Mediation.Slot winner) {
                // The ads' own listeners carry exposure and clicks.
            }
        });
    }

    public void destroy() {
        if (load != null) load.destroy();
    }
}
