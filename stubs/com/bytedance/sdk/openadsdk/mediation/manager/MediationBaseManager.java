/*
 * Stand-in for the CSJ ad SDK's mediation part (outside code, an ad service): the mediation side
 * of one loaded ad (its best eCPM; destroy releases it).
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationBaseManager {
    MediationAdEcpmInfo getBestEcpm();

    void destroy();
}
