/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service; GroMore is its mediation mode): the
 * SDK's entry point. init keeps the configuration, start answers on the main thread: it fails
 * without init or for an app id that the ad service does not know (the app ids of the "csj" and
 * "gromore" networks in the ad data). Once started it stays started for the process.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import standin.AdData;

public final class TTAdSdk {
    static final String TAG = "TTAdSdk";
    static final String[] NETWORKS = {"csj", "gromore"};
    private static final TTAdManager MANAGER = new TTAdManager();

    private static TTAdConfig config;
    private static boolean started;

    public interface Callback {
        void success();

        void fail(int code, String message);
    }

    private TTAdSdk() {
    }

    public static synchronized boolean isSdkReady() {
        return started;
    }

    public static synchronized void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        Log.i(TAG, "init appId=" + (adConfig == null ? null : adConfig.getAppId()));
    }

    public static void start(Callback callback) {
        TTAdConfig current = config();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == null) {
                callback.fail(4000, "init must be called before start");
            } else if (!isRegistered(current.getAppId())) {
                callback.fail(4001, "app id not registered: " + current.getAppId());
            } else {
                synchronized (TTAdSdk.class) {
                    started = true;
                }
                Log.i(TAG, "started appId=" + current.getAppId() + " data=" + current.getData());
                callback.success();
            }
        });
    }

    public static synchronized void updateAdConfig(TTAdConfig adConfig) {
        config = adConfig;
        Log.i(TAG, "config updated data=" + adConfig.getData());
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    static synchronized TTAdConfig config() {
        return config;
    }

    private static boolean isRegistered(String appId) {
        JSONObject networks = AdData.section("windmill").optJSONObject("networks");
        for (String network : NETWORKS) {
            JSONObject entry = networks == null ? null : networks.optJSONObject(network);
            JSONObject extras = entry == null ? null : entry.optJSONObject("extras");
            if (extras != null && !TextUtils.isEmpty(appId) && appId.equals(extras.optString("appId"))) {
                return true;
            }
        }
        return false;
    }
}
