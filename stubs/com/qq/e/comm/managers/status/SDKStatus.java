/*
 * Stand-in for the GDT ad SDK (outside code, an ad service): the SDK's build information.
 */
package com.qq.e.comm.managers.status;

public final class SDKStatus {
    private static final String INTEGRATION_SDK_VERSION = "4.620.1490";

    private SDKStatus() {
    }

    public static String getIntegrationSDKVersion() {
        return INTEGRATION_SDK_VERSION;
    }
}
