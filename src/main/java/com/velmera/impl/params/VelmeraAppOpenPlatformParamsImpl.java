/*
 * Holds the settings for one app-open ad load handed to an adapter: unit id, container view, two
 * timeouts, local and custom extras, and ad info, all set once in the constructor. The format is
 * always APPOPEN, bidding is always false and placementId is always empty, while isPreload reads a
 * global flag on each call.
 */
package com.velmera.impl.params;

import android.os.Bundle;
import android.view.ViewGroup;

import com.velmera.core.VelmeraCore;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.adapter.params.VelmeraAppOpenPlatformParams;

import java.util.Map;

public class VelmeraAppOpenPlatformParamsImpl extends VelmeraPlatformParamsImpl implements VelmeraAppOpenPlatformParams {

    private final String adUnitId;
    private final ViewGroup appOpenViewGroup;
    private final int timeOut;
    private final int requestTimeout;
    private final Map<String, Object> localExtra;
    private final Bundle customExtra;
    private final VelmeraAdInfo adInfo;

    /**
     * Values are stored as given. The map and bundle are kept by reference, so later changes by
     * the caller show through the getters.
     */
    public VelmeraAppOpenPlatformParamsImpl(String adUnitId, ViewGroup appOpenViewGroup, int timeOut, int requestTimeout,
                                          Map<String, Object> localExtra, Bundle customExtra, VelmeraAdInfo adInfo) {
        this.adUnitId = adUnitId;
        this.appOpenViewGroup = appOpenViewGroup;
        this.timeOut = timeOut;
        this.requestTimeout = requestTimeout;
        this.localExtra = localExtra;
        this.adInfo = adInfo;
        this.customExtra = customExtra;
    }

    @Override
    public String placementId() {
        // Returns an empty string rather than null, so callers always get a non-null placement id.
        return "";
    }

    @Override
    public String adUnitId() {
        return adUnitId;
    }

    @Override
    public VelmeraAdFormat velmeraAdFormat() {
        return VelmeraAdFormat.APPOPEN;
    }

    @Override
    public boolean isBiddingAd() {
        return false;
    }

    /**
     * Reads the global flag on every call, so a later change to VelmeraCore.preloadEnabled is seen
     * by instances that already exist.
     */
    @Override
    public boolean isPreload() {
        return VelmeraCore.preloadEnabled;
    }

    @Override
    public ViewGroup getAppOpenViewGroup() {
        return appOpenViewGroup;
    }

    @Override
    public Bundle getCustomExtraParameters() {
        return customExtra;
    }

    @Override
    public Map<String, Object> getLocalExtraParameters() {
        return localExtra;
    }

    @Override
    public int getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public int getTimeOut() {
        return timeOut;
    }

    @Override
    public VelmeraAdInfo getAdInfo() {
        return adInfo;
    }

}
