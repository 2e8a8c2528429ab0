/* Stand-in for the Velmera ad SDK (outside code, an ad service): the SDK's own exchange (ADX)
 * info for server bidding, built from the init config; null before init. */
package com.velmera.adx.provider;

import android.util.Base64;

import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraSdk;
import com.velmera.sdk.VelmeraSdkConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class AdxProviderManager {
    private static final AdxProviderManager INSTANCE = new AdxProviderManager();

    private AdxProviderManager() {
    }

    public static AdxProviderManager getInstance() {
        return INSTANCE;
    }

    public String getAdxSdkInfo() throws JSONException {
        VelmeraInitConfig config = VelmeraSdk.getInstance(VelmeraSdkConfiguration.getApplication()).getVelmeraCore().getInitConfig();
        if (config == null) {
            return null;
        }
        JSONObject info = new JSONObject().put("app_id", config.getAppId()).put("sdk", VelmeraSdk.VERSION)
                .put("ts", System.currentTimeMillis());
        return Base64.encodeToString(info.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
