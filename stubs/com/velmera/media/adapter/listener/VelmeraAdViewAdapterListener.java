/* Stand-in for the Velmera ad SDK (outside code, an ad service): an app-open, interstitial or
 * banner adapter's events. */
package com.velmera.media.adapter.listener;

import android.os.Bundle;

import com.velmera.media.VelmeraAdapterError;

public interface VelmeraAdViewAdapterListener {
    void onAdLoaded(Bundle info, Object ad);

    void onAdLoadFailed(VelmeraAdapterError error);

    void onAdDisplayed();

    void onAdDisplayFailed(VelmeraAdapterError error);

    void onAdClicked();

    void onAdHidden();
}
