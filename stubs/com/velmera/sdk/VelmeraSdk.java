/* Stand-in for the Velmera ad SDK (outside code, an ad service): the SDK's entry. initialize reads
 * the ad data's "velmera" section (app ids, settings map, platforms, positions), applies the
 * settings, initialises the platforms through PlatformLoader and answers on the main thread. */
package com.velmera.sdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.velmera.common.utils.ThreadUtils;
import com.velmera.core.VelmeraCore;
import com.velmera.core.loader.PlatformLoader;
import com.velmera.core.loader.processor.LoadResult;
import com.velmera.impl.ad.SdkInfoBridge;
import com.velmera.impl.ad.SdkInitState;
import com.velmera.media.Logger;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.VelmeraError;
import com.velmera.utils.ActivityUtils;
import com.velmera.utils.GsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import standin.AdData;

public class VelmeraSdk {
    public static final String VERSION = "2.1.0.21";
    private static final String TAG = "VelmeraSdk";
    private static VelmeraSdk instance;

    private final VelmeraSdkCore core = new VelmeraSdkCore();
    private final VelmeraSdkSettings settings = new VelmeraSdkSettings();

    private VelmeraSdk() {
    }

    public static VelmeraSdk getInstance(Context context) {
        if (context != null && context.getApplicationContext() instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            VelmeraSdkConfiguration.setApplication(application);
            ActivityUtils.register(application);
        }
        synchronized (VelmeraSdk.class) {
            if (instance == null) {
                instance = new VelmeraSdk();
            }
            return instance;
        }
    }

    public void setDebugMode(boolean debug) {
        Logger.setEnableVerbose(debug);
    }

    public VelmeraSdkCore getVelmeraCore() {
        return core;
    }

    public VelmeraSdkSettings getSetting() {
        return settings;
    }

    public void getSdkInfo(String positionId, VelmeraSdkInfoCallback callback) {
        SdkInfoBridge.getSdkInfo(positionId, callback);
    }

    public void initialize(VelmeraInitConfig config, VelmeraSdkInitListener listener) {
        String appId = config == null ? null : config.getAppId();
        if (TextUtils.isEmpty(appId)) {
            answer(listener, new VelmeraAdapterError(VelmeraAdapterError.BAD_REQUEST.getCode(), "appId is empty"));
            return;
        }
        JSONObject section = AdData.section("velmera");
        JSONArray appIds = section.optJSONArray("appIds");
        if (appIds == null || !appIds.toString().contains(JSONObject.quote(appId))) {
            answer(listener, new VelmeraAdapterError(1002, "unknown appId " + appId));
            return;
        }
        VelmeraSdkConfiguration.Instance.setInit(false);
        SdkInitState.setReady(false);
        core.setInitConfig(config);
        JSONObject settingsJson = section.optJSONObject("settings");
        Map<String, Object> settingMap = GsonUtils.fromJson(settingsJson == null ? "{}" : settingsJson.toString(),
                GsonUtils.getMapType(String.class, Object.class));
        ThreadUtils.configure(settingMap);
        SdkInfoBridge.updateSdkInfoTimeout(settingMap);
        settings.apply(settingMap);
        VelmeraCore.configure(settingMap, section);
        Logger logger = VelmeraSdkConfiguration.Instance.logger;
        PlatformLoader.initPlatform(logger, null, results -> ThreadUtils.runOnMainThread(TAG + " init", () -> {
            VelmeraError error = initError(results);
            logger.iLog(TAG, "init " + appId + " " + (error == null ? "success" : "fail " + error));
            if (error == null) {
                VelmeraSdkConfiguration.Instance.setInit(true);
                SdkInitState.setReady(true);
                // The platform init has created the pools, so monitoring (when set) starts here.
                ThreadUtils.checkPools();
            }
            core.finishInit(error);
            listener.onSdkInitCallback(error == null, error);
        }));
    }

    /** Null when no platform is configured or at least one platform initialised. */
    private static VelmeraError initError(List<LoadResult<PlatformLoader.PlatformInitResult>> results) {
        if (results == null || results.isEmpty()) {
            return null;
        }
        VelmeraError first = null;
        for (LoadResult<PlatformLoader.PlatformInitResult> result : results) {
            if (result.getStatus() == LoadResult.Status.SUCCESS) {
                return null;
            }
            if (first == null) {
                first = result.getError();
            }
        }
        return first;
    }

    private static void answer(VelmeraSdkInitListener listener, VelmeraError error) {
        ThreadUtils.getMainHandler().post(() -> listener.onSdkInitCallback(false, error));
    }
}
