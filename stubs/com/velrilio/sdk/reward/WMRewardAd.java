/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): a rewarded video.
 * Loading and showing are custom.WMFullScreenAd's; this hands the events to its listener.
 */
package com.velrilio.sdk.reward;

import android.app.Activity;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.custom.WMFullScreenAd;
import com.velrilio.sdk.models.AdInfo;

public class WMRewardAd extends WMFullScreenAd {
    private WMRewardAdListener listener;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        super(activity, request, WMCustomRewardAdapter.class);
    }

    public void setRewardAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLoadSuccess(String placementId) {
        if (listener != null) listener.onVideoAdLoadSuccess(placementId);
    }

    @Override
    protected void onLoadError(WindMillError error, String placementId) {
        if (listener != null) listener.onVideoAdLoadError(error, placementId);
    }

    @Override
    protected void onPlayError(WindMillError error, String placementId) {
        if (listener != null) listener.onVideoAdPlayError(error, placementId);
    }

    @Override
    protected void onAdEvent(String event, Object arg, AdInfo info) {
        if (listener == null) return;
        switch (event) {
            case Mediation.SHOW:
                listener.onVideoAdPlayStart(info);
                break;
            case Mediation.COMPLETE:
                listener.onVideoAdPlayEnd(info);
                break;
            case Mediation.REWARD:
                listener.onVideoRewarded(info, new WMRewardInfo(!Boolean.FALSE.equals(arg)));
                break;
            case Mediation.CLICK:
                listener.onVideoAdClicked(info);
                break;
            case Mediation.CLOSE:
                listener.onVideoAdClosed(info);
                break;
            default:
                break;
        }
    }
}
