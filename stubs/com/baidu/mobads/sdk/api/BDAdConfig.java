/*
 * Stand-in for the Baidu ad SDK (outside code, an ad service): the SDK's init. Ads load only
 * after init() with an app id.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.text.TextUtils;

public final class BDAdConfig {
    private static String initializedAppsid;

    private final String appsid;

    private BDAdConfig(String appsid) {
        this.appsid = appsid;
    }

    /** Initialises the SDK for the app; a blank app id is a parameter error. */
    public void init() {
        if (TextUtils.isEmpty(appsid)) {
            throw new IllegalArgumentException("BDAdConfig: appsid is empty");
        }
        synchronized (BDAdConfig.class) {
            initializedAppsid = appsid;
        }
    }

    static synchronized String initializedAppsid() {
        return initializedAppsid;
    }

    public static final class Builder {
        private String appsid;

        public Builder setAppsid(String appsid) {
            this.appsid = appsid;
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig(appsid);
        }
    }
}
