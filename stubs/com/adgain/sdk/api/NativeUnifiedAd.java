/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): the native ad loader. loadAd
 * answers on the main thread from the ad data's "adgain" fills: the fill of the code id becomes
 * one NativeAdData, a code id absent there is a no-fill and a blank one a parameter error, both
 * through onAdError. It also carries the download listener of its download ads and keeps the bid
 * notices it is sent.
 */
package com.adgain.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;

import standin.AdData;

public class NativeUnifiedAd {
    static final String TAG = "AdGainSdk";
    private static final String NETWORK = "adgain";

    private final Context context;
    private final String codeId;
    private final NativeAdLoadListener loadListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ApkDownloadListener apkDownloadListener;
    private String winPrice;
    private String lossPrice;
    private boolean destroyed;

    public NativeUnifiedAd(Context context, String codeId, NativeAdLoadListener loadListener) {
        this.context = context;
        this.codeId = codeId;
        this.loadListener = loadListener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (destroyed || loadListener == null) {
                return;
            }
            if (context == null || TextUtils.isEmpty(codeId)) {
                loadListener.onAdError(new AdError(AdError.ERROR_PARAM, "context or code id is empty"));
                return;
            }
            JSONObject fill = AdData.fill(NETWORK, codeId);
            if (fill == null) {
                loadListener.onAdError(new AdError(AdError.ERROR_NO_FILL, "no ad for code id " + codeId));
                return;
            }
            Log.d(TAG, "loaded " + codeId);
            loadListener.onAdLoad(Collections.singletonList(new NativeAdDataImpl(this, fill)));
        });
    }

    /** One listener for the download ads of this loader; a later call replaces it. */
    public void setApkDownloadListener(ApkDownloadListener listener) {
        apkDownloadListener = listener;
    }

    public void sendWinNotification(String secondPrice) {
        winPrice = secondPrice;
        Log.d(TAG, "win notice " + codeId + " second price " + secondPrice);
    }

    public void sendLossNotification(String winnerPrice) {
        lossPrice = winnerPrice;
        Log.d(TAG, "loss notice " + codeId + " winner price " + winnerPrice);
    }

    /** Drops a pending load answer and the download listener; loaded ads are destroyed on their own. */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        apkDownloadListener = null;
    }

    Context context() {
        return context;
    }

    ApkDownloadListener apkDownloadListener() {
        return destroyed ? null : apkDownloadListener;
    }
}
