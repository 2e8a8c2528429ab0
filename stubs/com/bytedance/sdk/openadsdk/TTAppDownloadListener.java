/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): the app-download listener an ad can
 * take. The adapters only clear it; this stand-in downloads nothing.
 */
package com.bytedance.sdk.openadsdk;

/**
 * Declares no callbacks, unlike the SDK's listener, which reports download progress and install.
 */
public interface TTAppDownloadListener {
}
