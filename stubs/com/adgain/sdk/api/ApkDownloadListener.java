/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): the download and install steps of
 * a download ad's app, each reported as done or failed.
 */
package com.adgain.sdk.api;

public interface ApkDownloadListener {
    void onDownloadStart(boolean isSuccess);

    void onDownloadEnd(boolean isSuccess);

    void onDownloadPaused(boolean isSuccess);

    void onInstallStart(boolean isSuccess);

    void onInstallEnd(boolean isSuccess);
}
