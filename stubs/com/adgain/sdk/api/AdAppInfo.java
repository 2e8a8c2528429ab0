/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): the app facts that a download ad
 * must show, read from the "app" object of the ad's fill in the ad data.
 */
package com.adgain.sdk.api;

import org.json.JSONObject;

import standin.AdData;

public class AdAppInfo {
    private final JSONObject app;

    AdAppInfo(JSONObject app) {
        this.app = app;
    }

    public String getAppName() {
        return app.optString("name");
    }

    public String getVersionName() {
        return app.optString("version");
    }

    /** In bytes. */
    public long getAppSize() {
        return app.optLong("size");
    }

    public String getPackageName() {
        return app.optString("package");
    }

    public String getDeveloper() {
        return app.optString("developer");
    }

    public String getPrivacyUrl() {
        return AdData.url(app.optString("privacy"));
    }

    public String getPermissionsUrl() {
        return AdData.url(app.optString("permissions"));
    }

    public String getAppDescriptionUrl() {
        return AdData.url(app.optString("description"));
    }
}
