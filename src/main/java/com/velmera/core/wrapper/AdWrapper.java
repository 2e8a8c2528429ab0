/*
 * Subclasses implement loading, readiness, showing and auction feedback for one ad format. The
 * base class keeps the format, a destroyed flag and a logger. createPlatforms is the shared step
 * that filters config entries and gives each usable entry a fresh adapter. LoadRequest bundles
 * what a single unit's load or show hands to its adapter.
 */
package com.velmera.core.wrapper;

import android.text.TextUtils;

import com.velmera.AdPlatformUnit;
import com.velmera.AdRequestParams;
import com.velmera.AdWrapperBase;
import com.velmera.AdapterFactory;
import com.velmera.core.VelmeraCore;
import com.velmera.core.loader.PlatformLoader;
import com.velmera.media.Logger;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeRaPlatform;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.adapter.VelmeraAdViewAdapter;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.adapter.VelmeraRewardedAdapter;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.sdk.VelmeraSdk;
import com.velmera.sdk.VelmeraSdkConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the per-format wrappers that load a position's units, pick the winner and show it.
 */
public abstract class AdWrapper<A extends VelmeraAdapter, P extends AdRequestParams> {
    protected final VelmeraAdFormat adFormat;
    /**
     * volatile so that a destroy made on one thread is seen by loads and callbacks running on
     * others. onDestroy sets it, and nothing here clears it.
     */
    protected volatile boolean destroyed;
    /**
     * When the bidding call fails, fall back to the local best unit.
     */
    protected final boolean localBidOnFailure = VelmeraCore.localBidOnFailure;
    /**
     * The logger is read once, at construction, from the SDK configuration.
     */
    private final Logger logger = VelmeraSdkConfiguration.Instance.logger;

    public AdWrapper(VelmeraAdFormat adFormat) {
        this.adFormat = adFormat;
    }

    public abstract boolean isReady2();

    public abstract void show(P params);

    public abstract void loadAds(P params, List<ConfigUnitBean> unitList);

    public abstract void onLoss(VelmeRaLossInfo loss);

    public abstract void onWinPrice(double price);

    /**
     * Only marks the wrapper as destroyed; the argument is not read here.
     */
    public void onDestroy(AdWrapperBase adWrapper) {
        destroyed = true;
    }

    protected void log(String message) {
        logger.iLog("AdWrapper", message);
    }

    /**
     * One unit per usable config entry: a unit id is set, its platform is not forbidden for
     * showing, and the platform's adapter class exists and serves this format. Each unit gets its
     * own adapter instance, of the class PlatformLoader made for the platform.
     */
    @SuppressWarnings("unchecked")
    protected List<AdPlatformUnit<A>> createPlatforms(P params, List<ConfigUnitBean> unitList) {
        List<AdPlatformUnit<A>> platforms = new ArrayList<>();
        // A null list gives a new, empty, modifiable list rather than null.
        if (unitList == null) {
            return platforms;
        }
        List<VelmeRaPlatform> forbidden = VelmeraSdk.getInstance(VelmeraSdkConfiguration.getApplication())
                .getSetting().getForbidShowPlatformList();
        // Rewarded wrappers accept only rewarded adapters; every other format needs a view
        // adapter.
        Class<?> formatType = adFormat == VelmeraAdFormat.REWARDED ? VelmeraRewardedAdapter.class : VelmeraAdViewAdapter.class;
        for (ConfigUnitBean config : unitList) {
            // Entries with a null or empty unit id are dropped. The platform label goes through
            // getByLabel for the forbidden check, so a unit on a forbidden platform is dropped
            // even with a valid id.
            if (config == null || TextUtils.isEmpty(config.getAdUnitId())
                    || forbidden.contains(VelmeRaPlatform.getByLabel(config.getPlatform()))) {
                continue;
            }
            VelmeraAdapter platformAdapter = PlatformLoader.createAdapter(config.getPlatform(), logger);
            // Null means no adapter exists for the platform, and the unit is skipped.
            if (platformAdapter == null) {
                continue;
            }
            // The instance from PlatformLoader is used only for its class name. Each unit gets its
            // own new instance, so two units of the same platform never share adapter state.
            VelmeraAdapter adapter = AdapterFactory.create(logger, VelmeraAdapter.class, platformAdapter.getClass().getName(), logger);
            // isInstance is false for null, so a failed creation drops the unit just as a wrong
            // format does.
            if (formatType.isInstance(adapter)) {
                platforms.add(new AdPlatformUnit<>((A) adapter, config, params));
            }
        }
        return platforms;
    }

    /**
     * What a platform adapter gets for one load or show of a unit.
     */
    public static class LoadRequest {
        private final String adUnitId;
        private final Map<String, Object> localExtras;
        private final String customData;
        private final Map<String, Object> serverExtras;
        private final VelmeraAdInfo adInfo;

        public LoadRequest(String adUnitId, Map<String, Object> localExtras, String customData,
                           Map<String, Object> serverExtras, VelmeraAdInfo adInfo) {
            this.adUnitId = adUnitId;
            this.localExtras = localExtras;
            this.customData = customData;
            this.serverExtras = serverExtras;
            this.adInfo = adInfo;
        }

        public String getAdUnitId() {
            return adUnitId;
        }
    }
}
