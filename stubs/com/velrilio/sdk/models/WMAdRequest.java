/* Stand-in for the WindMill mediation SDK (outside code, an ad service): what an app asks to load (WindMill placement id, user id, options). */
package com.velrilio.sdk.models;

import java.util.HashMap;
import java.util.Map;

/** What the four public ad requests share. */
public class WMAdRequest {
    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;

    protected WMAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options == null ? new HashMap<>() : new HashMap<>(options);
    }

    public String getPlacementId() {
        return placementId;
    }

    /** The options with the user id, as the adapters' local extras. */
    public Map<String, Object> getLocalExtra() {
        Map<String, Object> extra = new HashMap<>(options);
        if (userId != null) extra.put("user_id", userId);
        return extra;
    }
}
