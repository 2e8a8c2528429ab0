/*
 * Stand-in for the Qumeng ad SDK (outside code, an ad service): the request behind
 * AiClkAdManager.createAdRequest. It answers on the main thread from the ad data (network
 * "qumeng" in addata.json): a fill becomes one ad object (none when it has no creative title), a
 * missing one is a no-fill, a blank slot id or an unknown ad type is a parameter error. Device
 * data is read as the host's custom control allows.
 */
package com.qumeng.advlib.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import standin.AdData;

public final class MultiAdRequest implements IMultiAdRequest {
    static final String TAG = "QMSdk";
    static final String NETWORK = "qumeng";
    static final int ERR_NOT_INIT = 1000;
    static final int ERR_PARAM = 1001;
    static final int ERR_NO_FILL = 2001;
    private static final long ANSWER_DELAY_MS = 100L;

    private final QMConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MultiAdRequest(QMConfig config) {
        this.config = config;
    }

    @Override
    public void invokeADV(AdRequestParam param) {
        final AdRequestParam.ADLoadListener listener = param.loadListener;
        handler.postDelayed(() -> answer(param, listener), ANSWER_DELAY_MS);
    }

    private void answer(AdRequestParam param, AdRequestParam.ADLoadListener listener) {
        if (listener == null) {
            return;
        }
        if (config == null) {
            listener.onAdFailed(error(ERR_NOT_INIT, 0, "sdk not initialized"));
            return;
        }
        if (TextUtils.isEmpty(param.adslotID) || TextUtils.isEmpty(param.adslotID.trim())) {
            listener.onAdFailed(error(ERR_PARAM, 1, "adslotID is empty"));
            return;
        }
        if (!MultiAdObject.isKnownType(param.adType)) {
            listener.onAdFailed(error(ERR_PARAM, 2, "unsupported adType " + param.adType));
            return;
        }
        Log.d(TAG, "request " + param.adslotID + " type=" + param.adType + " " + deviceData());
        JSONObject fill = AdData.fill(NETWORK, param.adslotID);
        if (fill == null) {
            listener.onAdFailed(error(ERR_NO_FILL, 0, "no ad for " + param.adslotID));
            return;
        }
        // A fill without creative material is an answer that holds no ad.
        listener.onADLoaded(fill.has("title") ? new MultiAdObject(param.adType, param.adslotID, fill) : null);
    }

    /** What the request would send about the device, read only as the custom control allows. */
    String deviceData() {
        QMCustomControl control = config.getCustomControl();
        Context context = config.getContext();
        String androidId = control.isCanUseAndroidId()
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                : control.getAndroidId();
        // No OAID provider runs here: only an OAID that the host supplies can be sent.
        String oaid = control.isCanUseOaid() ? "" : control.getOaid();
        List<PackageInfo> apps = control.isCanUseAppList()
                ? context.getPackageManager().getInstalledPackages(0) : control.getAppList();
        IQLocation location = control.getQLocation();
        return "androidId=" + (TextUtils.isEmpty(androidId) ? "-" : "set")
                + " oaid=" + (TextUtils.isEmpty(oaid) ? "-" : "set")
                + " apps=" + (apps == null ? 0 : apps.size())
                + " phoneState=" + control.isCanUsePhoneState()
                + " location=" + (location == null ? "-" : "set");
    }

    static String error(int code, int reason, String message) {
        try {
            return new JSONObject().put("err_code", code).put("reason_code", reason)
                    .put("err_msg", message).toString();
        } catch (JSONException e) {
            return message;
        }
    }
}
