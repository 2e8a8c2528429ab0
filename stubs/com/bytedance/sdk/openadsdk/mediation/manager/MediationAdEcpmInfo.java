/*
 * Stand-in for the CSJ ad SDK's mediation part (outside code, an ad service): the eCPM of an ad,
 * as the ad data's fill gives it.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

/**
 * Holds only the eCPM, unlike the SDK's class, which also names the network and slot.
 */
public class MediationAdEcpmInfo {
    private final String ecpm;

    public MediationAdEcpmInfo(String ecpm) {
        this.ecpm = ecpm;
    }

    public String getEcpm() {
        return ecpm;
    }
}
