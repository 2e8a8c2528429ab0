/* Stand-in for the WindMill mediation SDK (outside code, an ad service): a splash's small after-view (no network here offers one). */
package com.velrilio.sdk.splash;

public interface IWMSplashEyeAd {
}
