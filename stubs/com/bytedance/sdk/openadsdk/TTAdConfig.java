/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): the SDK's start configuration. The SDK
 * reads the app id, the personalisation data, the age group and the host's custom controller;
 * the display settings have nothing to act on in the placeholder creatives.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    private final String appId;
    private final String appName;
    private final int ageGroup;
    private final boolean useMediation;
    private final TTCustomController customController;
    private String data;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        appName = builder.appName;
        ageGroup = builder.ageGroup;
        useMediation = builder.useMediation;
        customController = builder.customController;
        data = builder.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getData() {
        return data;
    }

    public int getAgeGroup() {
        return ageGroup;
    }

    public boolean isUseMediation() {
        return useMediation;
    }

    public TTCustomController getCustomController() {
        return customController;
    }

    public static class Builder {
        private String appId;
        private String appName;
        private String data;
        private int ageGroup;
        private boolean useMediation;
        private TTCustomController customController;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        /** 0 adult, 1 teenager, 2 child. */
        public Builder setAgeGroup(int ageGroup) {
            this.ageGroup = ageGroup;
            return this;
        }

        /** JSON list of name/value settings, e.g. personal_ads_type. */
        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder customController(TTCustomController controller) {
            customController = controller;
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            this.useMediation = useMediation;
            return this;
        }

        /**
         * titleBarTheme, allowShowNotify, directDownloadNetworkType and supportMultiProcess return
         * the builder without keeping their argument, so the built config has no getter for them,
         * unlike the SDK's TTAdConfig, which stores each of these settings.
         */
        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
