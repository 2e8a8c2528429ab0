/*
 * Stand-in for the LY ad SDK (outside code, an ad service): its entry point. getAdManager hands
 * out the manager that creates a loader (FusionAdNative) for a context.
 */
package com.leyou.sdk.ads;

import android.content.Context;

import com.leyou.sdk.ads.api.AdLoader;
import com.leyou.sdk.ads.interfaces.FusionAdNative;

public final class AdSdk {
    public static final String TAG = "LyAdSdk";
    private static final AdManager MANAGER = new AdManager();

    private AdSdk() {
    }

    public static AdManager getAdManager() {
        return MANAGER;
    }

    public static final class AdManager {
        private AdManager() {
        }

        public FusionAdNative createAdNative(Context context) {
            return new AdLoader(context);
        }
    }
}
