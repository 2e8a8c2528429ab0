/*
 * Stand-in for the GDT ad SDK (outside code, an ad service): the SDK's entry point (two-step
 * init: initWithoutStart stores the app, start answers on the main thread) and its manager for
 * server bidding (buyer id and per-placement SDK info). The service knows the app id that the ad
 * data registers for the "gdt" network, and the placements in the ad data's "gdt" fills.
 */
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.managers.setting.GlobalSetting;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import standin.AdData;

public final class GDTAdSdk {
    /** The device data that the SDK would put into its bidding info when allowed to read it. */
    private static final String[] DEVICE_DATA = {"android_id", "device_id", "mac_address", "cell_id",
            "ssid", "bssid", "wipaddr", "mipaddr", "netop"};
    private static final GDTAdManager MANAGER = new GDTAdManager();

    private static String packageName;
    private static String appId;
    private static boolean started;

    private GDTAdSdk() {
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    /** Stores the app; nothing starts until {@link #start}. */
    public static synchronized void initWithoutStart(Context context, String appId) {
        if (context == null || TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("GDTAdSdk.initWithoutStart: context and appId are required");
        }
        packageName = context.getPackageName();
        GDTAdSdk.appId = appId;
        started = false;
    }

    /** Starts the SDK for the stored app and answers on the main thread. */
    public static void start(final OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String failure;
            synchronized (GDTAdSdk.class) {
                failure = appId == null ? "initWithoutStart has not been called"
                        : !appId.equals(registeredAppId()) ? "appId " + appId + " is not registered" : null;
                started = failure == null;
            }
            if (listener == null) {
                return;
            }
            if (failure == null) {
                listener.onStartSuccess();
            } else {
                listener.onStartFailed(new IllegalStateException(failure));
            }
        });
    }

    public static GDTAdManager getGDTAdManger() {
        return MANAGER;
    }

    private static String registeredAppId() {
        JSONObject networks = AdData.section("windmill").optJSONObject("networks");
        JSONObject gdt = networks == null ? null : networks.optJSONObject("gdt");
        JSONObject extras = gdt == null ? null : gdt.optJSONObject("extras");
        return extras == null ? null : extras.optString("appId", null);
    }

    public static final class GDTAdManager {
        private GDTAdManager() {
        }

        /** The buyer id of this app on this device; empty until the SDK has started. */
        public String getBuyerId(Map<String, Object> extra) {
            synchronized (GDTAdSdk.class) {
                if (!started) {
                    return "";
                }
                return UUID.nameUUIDFromBytes((appId + '/' + packageName).getBytes(StandardCharsets.UTF_8)).toString();
            }
        }

        /**
         * The SDK info for a server-bidding request on the placement (Base64 of a JSON object with
         * the placement, the app, the personalised state and the device data the SDK may read);
         * empty before start, for a blank placement and for a placement the service does not fill.
         */
        public String getSDKInfo(String placementId) {
            synchronized (GDTAdSdk.class) {
                if (!started || TextUtils.isEmpty(placementId) || AdData.fill("gdt", placementId) == null) {
                    return "";
                }
                try {
                    JSONObject info = new JSONObject()
                            .put("placementId", placementId)
                            .put("appId", appId)
                            .put("personalizedState", GlobalSetting.getPersonalizedState())
                            .put("collectAppInstallStatus", GlobalSetting.isEnableCollectAppInstallStatus());
                    StringBuilder readable = new StringBuilder();
                    for (String key : DEVICE_DATA) {
                        if (GlobalSetting.isAgreeReadPrivacyInfo(key)) {
                            readable.append(readable.length() == 0 ? "" : ",").append(key);
                        }
                    }
                    info.put("deviceData", readable.toString());
                    return Base64.getEncoder().encodeToString(info.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    return "";
                }
            }
        }
    }
}
