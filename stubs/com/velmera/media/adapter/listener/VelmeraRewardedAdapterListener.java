/* Stand-in for the Velmera ad SDK (outside code, an ad service): a rewarded adapter's events. */
package com.velmera.media.adapter.listener;

import android.os.Bundle;

import com.velmera.media.VelmeraAdapterError;

public interface VelmeraRewardedAdapterListener {
    void onRewardedAdClicked(Bundle info);

    void onRewardedAdDisplayFailed(Bundle info, VelmeraAdapterError error);

    void onRewardedAdDisplayed(Bundle info);

    void onRewardedAdHidden(Bundle info);

    void onRewardedAdLoadFailed(Bundle info, VelmeraAdapterError error);

    void onRewardedAdLoaded(Bundle info, Object ad);

    void onUserRewarded(Bundle info);
}
