/*
 * Stand-in for the LY ad SDK (outside code, an ad service): the app facts of a download ad, from
 * the fill's "app" object.
 */
package com.leyou.sdk.ads.bean;

import org.json.JSONObject;

public final class AppMiitInfo {
    private final JSONObject app;

    public AppMiitInfo(JSONObject app) {
        this.app = app;
    }

    public long getAppPackageSize() {
        return app.optLong("size", 0L);
    }
}
