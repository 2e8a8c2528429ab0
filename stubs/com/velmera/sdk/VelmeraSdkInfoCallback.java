/* Stand-in for the Velmera ad SDK (outside code, an ad service): the answer of getSdkInfo (the
 * encrypted token string, or null). */
package com.velmera.sdk;

public interface VelmeraSdkInfoCallback {
    void onInfoCallback(String sdkInfo);
}
