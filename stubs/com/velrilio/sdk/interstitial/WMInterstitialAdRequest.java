/* Stand-in for the WindMill mediation SDK (outside code, an ad service): what an app asks to load (WindMill placement id, user id, options). */
package com.velrilio.sdk.interstitial;

import com.velrilio.sdk.models.WMAdRequest;

import java.util.Map;

public class WMInterstitialAdRequest extends WMAdRequest {
    public WMInterstitialAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
