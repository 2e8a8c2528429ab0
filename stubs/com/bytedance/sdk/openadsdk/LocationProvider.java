/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): a location that the host's custom
 * controller may hand the SDK.
 */
package com.bytedance.sdk.openadsdk;

public interface LocationProvider {
    double getLatitude();

    double getLongitude();
}
