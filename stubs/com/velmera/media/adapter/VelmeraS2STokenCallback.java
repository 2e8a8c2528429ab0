/* Stand-in for the Velmera ad SDK (outside code, an ad service): answers a server-bidding token
 * (null or empty when the platform has none). */
package com.velmera.media.adapter;

public interface VelmeraS2STokenCallback {
    void onSdkInfo(String sdkInfo);
}
