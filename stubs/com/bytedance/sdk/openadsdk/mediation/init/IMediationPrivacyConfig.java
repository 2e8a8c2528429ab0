/*
 * Stand-in for the CSJ ad SDK's mediation part (outside code, an ad service): the privacy
 * settings that the host's custom controller hands the mediation layer.
 */
package com.bytedance.sdk.openadsdk.mediation.init;

public interface IMediationPrivacyConfig {
    boolean isCanUseOaid();

    boolean isProgrammaticRecommend();

    boolean isLimitPersonalAds();
}
