/* Stand-in for the Velmera ad SDK (outside code, an ad service): the init config (app id and the
 * app's privacy controller). */
package com.velmera.sdk;

public class VelmeraInitConfig {
    private final String appId;
    private final VelmeraCustomController customController;

    private VelmeraInitConfig(String appId, VelmeraCustomController customController) {
        this.appId = appId;
        this.customController = customController;
    }

    public static Builder builder(String appId) {
        return new Builder(appId);
    }

    public String getAppId() {
        return appId;
    }

    public VelmeraCustomController getCustomController() {
        return customController;
    }

    public static class Builder {
        private final String appId;
        private VelmeraCustomController customController;

        private Builder(String appId) {
            this.appId = appId;
        }

        public Builder addCustomController(VelmeraCustomController customController) {
            this.customController = customController;
            return this;
        }

        public VelmeraInitConfig build() {
            return new VelmeraInitConfig(appId, customController);
        }
    }
}
