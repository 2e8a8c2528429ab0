/* Stand-in for the Velmera ad SDK (outside code, an ad service): a platform adapter's app-open,
 * interstitial and banner side. A null container shows the ad full screen. */
package com.velmera.media.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.velmera.media.adapter.listener.VelmeraAdViewAdapterListener;
import com.velmera.media.adapter.params.VelmeraPlatformParams;

public interface VelmeraAdViewAdapter extends VelmeraAdapter {
    void loadAd(VelmeraPlatformParams params, Activity activity, VelmeraAdViewAdapterListener listener);

    void showAd(Activity activity, ViewGroup container, VelmeraAdViewAdapterListener listener);
}
