/* Stand-in for the WindMill mediation SDK (outside code, an ad service): what an app asks to load (WindMill placement id, user id, options). */
package com.velrilio.sdk.reward;

import com.velrilio.sdk.models.WMAdRequest;

import java.util.Map;

public class WMRewardAdRequest extends WMAdRequest {
    public WMRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
