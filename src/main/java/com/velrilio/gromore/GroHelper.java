/*
 * Supplies the two version strings the GroMore adapters put in their extra options: a fixed plugin
 * version, and the ad SDK's version read live, which falls back to an empty string when the SDK
 * call throws.
 */
package com.velrilio.gromore;

import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Version details that the GroMore adapters report in their extra options.
 */
public final class GroHelper {
    /**
     * This adapter package's version, in step with AdapterProxy.getAdapterSdkVersion (50000).
     */
    private static final String PLUGIN_VERSION = "5.0.0";

    /**
     * Holds only static helpers, so the private constructor keeps the class from being
     * instantiated.
     */
    private GroHelper() {
    }

    /**
     * The ad SDK's version, or "" when the SDK cannot report it.
     */
    public static String getSdkVersion() {
        // Catching Throwable rather than Exception also covers linkage errors, such as the SDK
        // classes being absent at run time, so a version lookup never breaks the adapter that asks
        // for it.
        try {
            return TTAdSdk.getAdManager().getSDKVersion();
        } catch (Throwable throwable) {
            return "";
        }
    }

    public static String getPluginVersion() {
        return PLUGIN_VERSION;
    }
}
