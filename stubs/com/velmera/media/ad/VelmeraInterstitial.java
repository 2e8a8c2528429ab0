/* Stand-in for the Velmera ad SDK (outside code, an ad service): the interstitial ad, shown full
 * screen over the top activity. */
package com.velmera.media.ad;

import com.velmera.media.VelmeraAdFormat;

public class VelmeraInterstitial extends VelmeraListenerAd {
    public VelmeraInterstitial(String positionId) {
        super(positionId, VelmeraAdFormat.INTERSTITIAL);
    }

    public void showAd() {
        show(null);
    }
}
