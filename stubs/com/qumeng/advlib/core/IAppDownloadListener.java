/* Stand-in for the Qumeng ad SDK (outside code, an ad service): download progress of an app ad. */
package com.qumeng.advlib.core;

public interface IAppDownloadListener {
    void onIdle();

    void onDownloadPaused(long received, long total, String fileName);

    void onDownloadActive(long received, long total, String fileName);

    void onDownloadCompleted(String fileName);

    void onDownloadFailed();

    void onInstalled(String packageName);
}
