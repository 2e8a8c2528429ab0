/* Stand-in for the Velmera ad SDK (outside code, an ad service): the listener of full-screen ads. */
package com.velmera.media;

public interface VelmeraListener {
    void onAdLoad(VelmeraAdInfo info);

    void onAdLoadFail(String positionId, VelmeraError error);

    void onAdDisplayed(VelmeraAdInfo info);

    void onAdDisplayedFailed(VelmeraAdInfo info, VelmeraError error);

    void onAdHidden(VelmeraAdInfo info);

    void onAdClicked(VelmeraAdInfo info);
}
