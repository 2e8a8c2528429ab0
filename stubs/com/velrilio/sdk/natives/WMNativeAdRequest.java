/* Stand-in for the WindMill mediation SDK (outside code, an ad service): what an app asks to load (WindMill placement id, user id, options). */
package com.velrilio.sdk.natives;

import com.velrilio.sdk.models.WMAdRequest;

import java.util.Map;

public class WMNativeAdRequest extends WMAdRequest {
    public WMNativeAdRequest(String placementId, String userId, Map<String, Object> options) {
        super(placementId, userId, options);
    }
}
