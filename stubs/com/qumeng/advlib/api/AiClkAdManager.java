/*
 * Stand-in for the Qumeng ad SDK (outside code, an ad service): the SDK's entry point. init keeps
 * the configuration; each request made before init fails through its load listener.
 */
package com.qumeng.advlib.api;

import android.util.Log;

import com.qumeng.advlib.core.IMultiAdRequest;
import com.qumeng.advlib.core.MultiAdRequest;
import com.qumeng.advlib.core.QMConfig;

public final class AiClkAdManager {
    private static final String TAG = "QMSdk";
    private static final String SDK_VERSION = "1.0.0";
    private static final AiClkAdManager INSTANCE = new AiClkAdManager();

    private volatile QMConfig config;

    private AiClkAdManager() {
    }

    public static AiClkAdManager getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** A config without a context cannot start the SDK. */
    public void init(QMConfig config) {
        if (config == null || config.getContext() == null) {
            throw new IllegalArgumentException("QMConfig needs a context");
        }
        this.config = config;
        Log.i(TAG, "init " + SDK_VERSION);
    }

    public IMultiAdRequest createAdRequest() {
        return new MultiAdRequest(config);
    }
}
