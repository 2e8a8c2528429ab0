/* Stand-in for the Velmera ad SDK (outside code, an ad service): the rewarded ad's listener. */
package com.velmera.media;

public interface VelmeraRewardListener extends VelmeraListener {
    void onUserReward(VelmeraAdInfo info);
}
