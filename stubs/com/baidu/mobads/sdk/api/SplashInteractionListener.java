/*
 * Stand-in for the Baidu ad SDK (outside code, an ad service): the events of one splash ad, all
 * delivered on the main thread.
 */
package com.baidu.mobads.sdk.api;

public interface SplashInteractionListener {
    /** The ad's data arrived (its price can be read now); the material is cached next. */
    void onADLoaded();

    void onAdFailed(String errorMessage);

    void onAdCacheSuccess();

    void onAdCacheFailed();

    void onAdPresent();

    void onAdExposed();

    void onAdClick();

    /** The landing page that a click opened was closed. */
    void onLpClosed();

    void onAdSkip();

    /** The splash ended (countdown over, skipped or clicked through) and its view is gone. */
    void onAdDismissed();
}
