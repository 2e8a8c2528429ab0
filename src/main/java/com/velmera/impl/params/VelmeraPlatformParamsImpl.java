package com.velmera.impl.params;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.adapter.params.VelmeraPlatformParams;

/**
 * Base for per-format platform params. Subclasses must supply the unit id, the ad format and the
 * bidding flag.
 */
public abstract class VelmeraPlatformParamsImpl extends VelmeraAdapterParamsBaseImpl implements VelmeraPlatformParams {
    /**
     * returns the ad unit id
     */
    @Override
    public abstract String adUnitId();

    /**
     * returns the ad Format
     */
    @Override
    public abstract VelmeraAdFormat velmeraAdFormat();

    /**
     * returns whether the ad is a bidding ad
     */
    @Override
    public abstract boolean isBiddingAd();
}
