/* Stand-in for the Velmera ad SDK (outside code, an ad service): what a format's load hands the
 * adapter. */
package com.velmera.media.adapter.params;

import com.velmera.media.VelmeraAdFormat;

public interface VelmeraPlatformParams {
    String adUnitId();

    VelmeraAdFormat velmeraAdFormat();

    boolean isBiddingAd();
}
