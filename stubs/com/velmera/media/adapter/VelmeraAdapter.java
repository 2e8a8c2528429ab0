/* Stand-in for the Velmera ad SDK (outside code, an ad service): what every platform adapter
 * offers the SDK (init, bid tokens, bid notices, teardown). */
package com.velmera.media.adapter;

import android.app.Activity;

import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.VelmeRaLossInfo;

public interface VelmeraAdapter {
    enum InitializationStatus {
        INITIALIZED_SUCCESS,
        INITIALIZED_FAILURE
    }

    interface OnCompletionListener {
        void onCompletion(InitializationStatus state, String description);
    }

    void initializes(VelmeraInitAdapterParamsImpl params, Activity activity, OnCompletionListener listener);

    String getSdkVersion();

    /** TRUE to be initialised on the main thread. */
    Boolean shouldInitializeOnUiThread();

    void getS2SBidToken(String unitId, VelmeraS2STokenCallback callback);

    void getS2SBidToken(String unitId, VelmeraInitAdapterParamsImpl params, Activity activity, VelmeraS2STokenCallback callback);

    void onBidingCallback(boolean win, VelmeRaLossInfo info);

    boolean isReady();

    void destroy();
}
