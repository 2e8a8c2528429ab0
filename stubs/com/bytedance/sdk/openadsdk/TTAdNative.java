/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): the ad loader. Loads answer on the
 * main thread from the ad data (fills of the "csj" and "gromore" networks, by code id): a blank
 * code id is a parameter error, a code id without a fill is a no-fill, a load before the SDK has
 * started fails.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

import standin.AdData;

public class TTAdNative {
    static final int ERROR_NOT_STARTED = 40000;
    static final int ERROR_PARAMETER = 40006;
    static final int ERROR_NO_FILL = 20001;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    TTAdNative(Context context) {
        this.context = context;
    }

    /** The timeout is not reached: the ad data answers at once. */
    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeoutMs) {
        handler.post(() -> {
            JSONObject fill = fill(adSlot);
            if (fill == null) {
                listener.onSplashLoadFail(error(adSlot));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context, adSlot.getCodeId(), fill);
            listener.onSplashLoadSuccess(ad);
            handler.post(() -> {
                if (ad.isDestroyed()) {
                    listener.onSplashRenderFail(ad, new CSJAdError(ERROR_PARAMETER, "ad destroyed before render"));
                } else {
                    listener.onSplashRenderSuccess(ad);
                }
            });
        });
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        handler.post(() -> {
            JSONObject fill = fill(adSlot);
            if (fill == null) {
                CSJAdError error = error(adSlot);
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context,
                    adSlot.getCodeId(), fill, adSlot.getExpressWidth(), adSlot.getExpressHeight())));
        });
    }

    /** The code id's fill, or null when the request cannot be served (see error). */
    private static JSONObject fill(AdSlot adSlot) {
        if (!TTAdSdk.isSdkReady() || TextUtils.isEmpty(adSlot.getCodeId())) {
            return null;
        }
        for (String network : TTAdSdk.NETWORKS) {
            JSONObject fill = AdData.fill(network, adSlot.getCodeId());
            if (fill != null) {
                return fill;
            }
        }
        return null;
    }

    private static CSJAdError error(AdSlot adSlot) {
        CSJAdError error;
        if (!TTAdSdk.isSdkReady()) {
            error = new CSJAdError(ERROR_NOT_STARTED, "sdk not started, reason: " + ERROR_NOT_STARTED);
        } else if (TextUtils.isEmpty(adSlot.getCodeId())) {
            error = new CSJAdError(ERROR_PARAMETER, "code id is empty, reason: " + ERROR_PARAMETER);
        } else {
            error = new CSJAdError(ERROR_NO_FILL, "no ad for " + adSlot.getCodeId() + ", reason: " + ERROR_NO_FILL);
        }
        Log.i(TTAdSdk.TAG, "load failed " + error);
        return error;
    }
}
