/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): the shared SDK object.
 * It keeps the configuration, user id and privacy switches; startWithAppId initialises the
 * adapter proxy of every network that the ad data (stubs/addata.json, windmill.networks) names.
 */
package com.velrilio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.Mediation;

public class WindMillAd {
    private static final String TAG = "WindMillAd";
    private static final WindMillAd INSTANCE = new WindMillAd();

    private volatile WMAdConfig adConfig;
    private volatile String appId;
    private volatile String userId;
    private volatile boolean debugEnable;
    private volatile boolean personalizedAdvertisingOn = true;
    private volatile boolean programmaticRecommendOn = true;
    private volatile boolean programmaticRecommendSet;

    public interface WindMillAdInitListener {
        void onInitSuccess();

        void onInitFailed(int errorCode, String message);
    }

    private WindMillAd() {
    }

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    /**
     * Answers on the main thread: a blank app id fails; otherwise the configuration is kept, each
     * network proxy named in the ad data is created (once) and initialised, and success follows.
     */
    public void startWithAppId(Context context, String appId, WMAdConfig config, WindMillAdInitListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(appId) || appId.trim().isEmpty()) {
            LogFactory.getLogger().e(TAG, () -> "startWithAppId: blank app id");
            main.post(() -> listener.onInitFailed(600100, "appId is empty"));
            return;
        }
        this.appId = appId;
        this.adConfig = config;
        LogFactory.getLogger().i(TAG, () -> "startWithAppId: " + appId);
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        main.post(() -> {
            Mediation.initNetworks(appContext);
            listener.onInitSuccess();
        });
    }

    public WMAdConfig getAdConfig() {
        return adConfig;
    }

    public String getAppId() {
        return appId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setDebugEnable(boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public boolean isDebugEnable() {
        return debugEnable;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
        boolean changed = personalizedAdvertisingOn != on;
        personalizedAdvertisingOn = on;
        if (changed) Mediation.privacyStatusChanged();
    }

    public boolean isPersonalizedAdvertisingOn() {
        return personalizedAdvertisingOn;
    }

    public void setProgrammaticRecommendOn(boolean on) {
        boolean changed = !programmaticRecommendSet || programmaticRecommendOn != on;
        programmaticRecommendOn = on;
        programmaticRecommendSet = true;
        if (changed) Mediation.privacyStatusChanged();
    }

    public boolean isProgrammaticRecommendOn() {
        return programmaticRecommendOn;
    }

    /** True once the app has set the programmatic recommendation switch. */
    public boolean isProgrammaticRecommendSet() {
        return programmaticRecommendSet;
    }

    /** The app gives no age: 0 stands for unknown. */
    public int getUserAge() {
        return 0;
    }

    /** The app never marks its user as a minor. */
    public boolean isAdult() {
        return true;
    }

    /** The app runs its ads in one process. */
    public boolean isSupportMultiProcess() {
        return false;
    }
}
