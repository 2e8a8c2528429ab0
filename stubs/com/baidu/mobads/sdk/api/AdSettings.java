/*
 * Stand-in for the Baidu ad SDK (outside code, an ad service): the SDK's build information.
 */
package com.baidu.mobads.sdk.api;

public final class AdSettings {
    private static final String SDK_VERSION = "9.394";

    private AdSettings() {
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
