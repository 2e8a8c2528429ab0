/* Stand-in for the WindMill mediation SDK (outside code, an ad service): whether a rewarded ad granted its reward. */
package com.velrilio.sdk.reward;

public class WMRewardInfo {
    private final boolean reward;

    public WMRewardInfo(boolean reward) {
        this.reward = reward;
    }

    public boolean isReward() {
        return reward;
    }
}
