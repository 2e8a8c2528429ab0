/* Stand-in for the Velmera ad SDK (outside code, an ad service): one public ad object's request
 * (its listener, local extras and custom data). */
package com.velmera;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraListener;
import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraSdk;
import com.velmera.sdk.VelmeraSdkConfiguration;

import java.util.Map;

public class AdRequestParams extends AdWrapperBase {
    public VelmeraListener listener;
    private Map<String, Object> localExtra;
    private String customData;

    public AdRequestParams(String adUnitId, VelmeraAdFormat adFormat) {
        super(adUnitId, adFormat);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAppId() {
        VelmeraInitConfig config = VelmeraSdk.getInstance(VelmeraSdkConfiguration.getApplication()).getVelmeraCore().getInitConfig();
        return config == null ? null : config.getAppId();
    }

    public Map<String, Object> getLocalExtra() {
        return localExtra;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public String getCustomData() {
        return customData;
    }
}
