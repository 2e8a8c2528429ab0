/* Stand-in for the Velmera ad SDK (outside code, an ad service): a platform adapter's rewarded
 * side. */
package com.velmera.media.adapter;

import android.app.Activity;

import com.velmera.core.wrapper.AdWrapper;
import com.velmera.media.adapter.listener.VelmeraRewardedAdapterListener;

public interface VelmeraRewardedAdapter extends VelmeraAdapter {
    void loadRewardedAd(AdWrapper.LoadRequest request, Activity activity, VelmeraRewardedAdapterListener listener);

    void showRewardedAd(AdWrapper.LoadRequest request, Activity activity, VelmeraRewardedAdapterListener listener);
}
