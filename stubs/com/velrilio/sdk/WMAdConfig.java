/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the start configuration. */
package com.velrilio.sdk;

public class WMAdConfig {
    private final String appId;
    private final WMCustomController customController;

    private WMAdConfig(Builder builder) {
        this.appId = builder.appId;
        this.customController = builder.customController;
    }

    public String getAppId() {
        return appId;
    }

    /** The app's device-data controller, or null when the app gave none. */
    public WMCustomController getCustomController() {
        return customController;
    }

    public static class Builder {
        private String appId;
        private WMCustomController customController;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /** The app's answers about device data; the network proxies ask it first. */
        public Builder customController(WMCustomController customController) {
            this.customController = customController;
            return this;
        }

        public WMAdConfig build() {
            return new WMAdConfig(this);
        }
    }
}
