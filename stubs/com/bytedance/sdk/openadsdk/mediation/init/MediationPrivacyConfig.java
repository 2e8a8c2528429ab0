/*
 * Stand-in for the CSJ ad SDK's mediation part (outside code, an ad service): the default privacy
 * settings, which a host overrides one by one.
 */
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationPrivacyConfig implements IMediationPrivacyConfig {
    @Override
    public boolean isCanUseOaid() {
        return true;
    }

    @Override
    public boolean isProgrammaticRecommend() {
        return true;
    }

    @Override
    public boolean isLimitPersonalAds() {
        return false;
    }
}
