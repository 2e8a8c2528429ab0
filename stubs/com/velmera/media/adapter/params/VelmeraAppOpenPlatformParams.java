/* Stand-in for the Velmera ad SDK (outside code, an ad service): the app-open load's params. */
package com.velmera.media.adapter.params;

import android.os.Bundle;
import android.view.ViewGroup;

import com.velmera.media.VelmeraAdInfo;

import java.util.Map;

public interface VelmeraAppOpenPlatformParams extends VelmeraPlatformParams {
    String placementId();

    boolean isPreload();

    ViewGroup getAppOpenViewGroup();

    Bundle getCustomExtraParameters();

    Map<String, Object> getLocalExtraParameters();

    int getRequestTimeout();

    int getTimeOut();

    VelmeraAdInfo getAdInfo();
}
