/* Stand-in for the Velmera ad SDK (outside code, an ad service): the SDK's public way into its
 * package-private sdk-info processor. */
package com.velmera.impl.ad;

import com.velmera.sdk.VelmeraSdkInfoCallback;

import java.util.Map;

public final class SdkInfoBridge {
    private SdkInfoBridge() {
    }

    public static void getSdkInfo(String positionId, VelmeraSdkInfoCallback callback) {
        VelmeraSdkInfoProcessor.getSdkInfo(positionId, callback);
    }

    public static void updateSdkInfoTimeout(Map<String, Object> settings) {
        VelmeraSdkInfoProcessor.updateSdkInfoTimeout(settings);
    }
}
