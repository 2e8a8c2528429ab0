/* Stand-in for the Velmera ad SDK (outside code, an ad service): the init answer. */
package com.velmera.sdk;

import com.velmera.media.VelmeraError;

public interface VelmeraSdkInitListener {
    void onSdkInitCallback(boolean success, VelmeraError error);
}
