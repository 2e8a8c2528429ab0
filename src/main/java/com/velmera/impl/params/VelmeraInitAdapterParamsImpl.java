/*
 * Holds one platform's label and server parameters, either of which may be null. getAppId reads
 * the appId entry and turns any non-null value into text.
 */
package com.velmera.impl.params;

import java.util.Map;

/**
 * One platform's init params, from the SDK config: the platform label and its server parameters
 * (the platform's own app id among them).
 */
public class VelmeraInitAdapterParamsImpl extends VelmeraAdapterParamsBaseImpl {
    private final String platform;
    private final Map<String, Object> serverParameters;

    public VelmeraInitAdapterParamsImpl(String platform, Map<String, Object> serverParameters) {
        this.platform = platform;
        this.serverParameters = serverParameters;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Null when the config gives none.
     */
    public String getAppId() {
        Object appId = serverParameters == null ? null : serverParameters.get("appId");
        // toString lets a non-text id work as well: an appId of 12345 in the map comes back as
        // "12345".
        return appId == null ? null : appId.toString();
    }
}
