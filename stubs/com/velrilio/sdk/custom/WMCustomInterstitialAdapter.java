/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the base of an interstitial adapter. */
package com.velrilio.sdk.custom;

public abstract class WMCustomInterstitialAdapter extends WMCustomFullScreenAdapter {
}
