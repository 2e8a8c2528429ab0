/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): the base of a network's
 * adapter proxy. WindMill creates one per network, calls initializeADN before the network's first
 * load and waits for callInitSuccess or callInitFail.
 */
package com.velrilio.sdk.custom;

import android.content.Context;

import com.velrilio.sdk.common.logger.LogFactory;

import java.util.Map;

public abstract class WMCustomAdapterProxy {
    private static final String TAG = "WMCustomAdapterProxy";

    Mediation.Network network;

    public abstract void initializeADN(Context context, Map<String, Object> extras);

    /** Called when WindMillAd's privacy switches change after the network was initialised. */
    public void notifyPrivacyStatusChange() {
    }

    /** The custom-adapter protocol version the proxy is written for. */
    public int baseOnToBidCustomAdapterVersion() {
        return 1;
    }

    public String getNetworkSdkVersion() {
        return "";
    }

    public int getAdapterSdkVersion() {
        return 0;
    }

    /** Hands WindMill the network's configuration object just before the network starts. */
    public void callInitBefore(Object config) {
        LogFactory.getLogger().d(TAG, () -> getClass().getName() + " init config: " + config);
    }

    public void callInitSuccess() {
        if (network != null) network.initDone(true, null);
    }

    public void callInitFail(int code, String message) {
        if (network != null) network.initDone(false, code + ": " + message);
    }
}
