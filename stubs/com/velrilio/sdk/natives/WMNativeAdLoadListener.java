/* Stand-in for the WindMill mediation SDK (outside code, an ad service): what an app hears about its native ad load. */
package com.velrilio.sdk.natives;

import com.velrilio.sdk.WindMillError;

import java.util.List;

public interface WMNativeAdLoadListener {
    void onFeedAdLoad(List<WMNativeAdData> dataList, String placementId);

    void onError(WindMillError error, String placementId);
}
