/* Stand-in for the Velmera ad SDK (outside code, an ad service): the request side of a public ad
 * object (position id, format and request id). */
package com.velmera;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;

import java.util.UUID;

public abstract class AdWrapperBase {
    protected final String adUnitId;
    protected final VelmeraAdFormat adFormat;
    protected final String requestId = UUID.randomUUID().toString();

    protected AdWrapperBase(String adUnitId, VelmeraAdFormat adFormat) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public VelmeraAdInfo getAdInfo() {
        return new VelmeraAdInfo(adUnitId, null, null, adFormat, requestId, 0);
    }
}
