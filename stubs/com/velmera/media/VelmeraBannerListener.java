/* Stand-in for the Velmera ad SDK (outside code, an ad service): the banner view's listener. */
package com.velmera.media;

public interface VelmeraBannerListener {
    void onBannerLoad(VelmeraAdInfo info);

    void onBannerFail(String positionId, VelmeraError error);

    void onBannerShow(VelmeraAdInfo info);

    void onBannerClose(VelmeraAdInfo info);

    void onBannerClicked(VelmeraAdInfo info);
}
