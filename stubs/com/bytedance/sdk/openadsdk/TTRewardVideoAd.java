/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): the TTRewardVideoAd ad type. The adapters only
 * test for it when they read an ad's best eCPM; this stand-in never loads one.
 */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

/**
 * Declares only getMediationManager, unlike the SDK's type, which also has showRewardVideoAd.
 */
public interface TTRewardVideoAd {
    MediationBaseManager getMediationManager();
}
