/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): the started SDK's manager (version,
 * ad loaders, bidding tokens). A token carries the slot and the device data that the host's custom
 * controller allows.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TTAdManager {
    private static final String SDK_VERSION = "6.8.0.0";

    TTAdManager() {
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    /** Null until the SDK has started, and for a blank code id. */
    public String getBiddingToken(AdSlot adSlot, boolean bidding, int adType) {
        TTAdConfig config = TTAdSdk.config();
        if (!TTAdSdk.isSdkReady() || config == null || adSlot == null || TextUtils.isEmpty(adSlot.getCodeId())) {
            return null;
        }
        try {
            JSONObject token = new JSONObject()
                    .put("app", config.getAppId())
                    .put("appName", config.getAppName())
                    .put("slot", adSlot.getCodeId())
                    .put("adType", adType)
                    .put("user", adSlot.getUserId())
                    .put("settings", config.getData())
                    .put("ageGroup", config.getAgeGroup())
                    .put("nonce", UUID.randomUUID().toString());
            TTCustomController controller = config.getCustomController();
            if (controller != null) {
                LocationProvider location = controller.isCanUseLocation() ? controller.getTTLocation() : null;
                if (location != null) {
                    token.put("lbs", location.getLatitude() + "," + location.getLongitude());
                }
                IMediationPrivacyConfig privacy = controller.getMediationPrivacyConfig();
                if (privacy == null || privacy.isCanUseOaid()) {
                    token.putOpt("oaid", controller.getDevOaid());
                }
                if (privacy != null) {
                    token.put("limitPersonal", privacy.isLimitPersonalAds())
                            .put("programmatic", privacy.isProgrammaticRecommend());
                }
            }
            return Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (JSONException e) {
            return null;
        }
    }
}
