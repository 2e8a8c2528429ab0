/* Stand-in for the Velmera ad SDK (outside code, an ad service): the plain load and show of the
 * app-open, interstitial and banner formats: the position's first unit is loaded through its
 * platform adapter under SingleLoadManager, and its events reach the format's hooks on the main
 * thread. */
package com.velmera.media.ad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.velmera.AdapterFactory;
import com.velmera.common.utils.ThreadUtils;
import com.velmera.core.VelmeraCore;
import com.velmera.core.loader.PlatformLoader;
import com.velmera.core.loader.processor.AdTask;
import com.velmera.core.loader.processor.LoadResult;
import com.velmera.core.loader.processor.SingleLoadManager;
import com.velmera.impl.params.VelmeraPlatformParamsImpl;
import com.velmera.media.Logger;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.VelmeraError;
import com.velmera.media.adapter.VelmeraAdViewAdapter;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.adapter.listener.VelmeraAdViewAdapterListener;
import com.velmera.media.adapter.params.VelmeraPlatformParams;
import com.velmera.media.model.config.ConfigPositionBean;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.ActivityUtils;

import java.util.UUID;

abstract class VelmeraAdBase {
    final String positionId;
    final VelmeraAdFormat format;
    final String requestId = UUID.randomUUID().toString();
    private final Logger logger = VelmeraSdkConfiguration.Instance.logger;
    private VelmeraAdViewAdapter adapter;
    private ConfigUnitBean unit;
    private AdTask.TaskCallback<VelmeraAdInfo> pending;
    VelmeraAdInfo adInfo;
    volatile boolean destroyed;

    private final VelmeraAdViewAdapterListener adapterListener = new VelmeraAdViewAdapterListener() {
        @Override
        public void onAdLoaded(Bundle info, Object ad) {
            pending.onSuccess(new VelmeraAdInfo(positionId, unit.getAdUnitId(), unit.getPlatform(), format, requestId,
                    info.getDouble("ecpm")));
        }

        @Override
        public void onAdLoadFailed(VelmeraAdapterError error) {
            pending.onError(null, error);
        }

        @Override
        public void onAdDisplayed() {
            onShown(adInfo);
        }

        @Override
        public void onAdDisplayFailed(VelmeraAdapterError error) {
            onShowFailed(adInfo, error);
        }

        @Override
        public void onAdClicked() {
            onClicked(adInfo);
        }

        @Override
        public void onAdHidden() {
            onHidden(adInfo);
        }
    };

    VelmeraAdBase(String positionId, VelmeraAdFormat format) {
        this.positionId = positionId;
        this.format = format;
    }

    abstract void onLoaded(VelmeraAdInfo info);

    abstract void onLoadFailed(VelmeraError error);

    abstract void onShown(VelmeraAdInfo info);

    abstract void onShowFailed(VelmeraAdInfo info, VelmeraError error);

    abstract void onClicked(VelmeraAdInfo info);

    abstract void onHidden(VelmeraAdInfo info);

    VelmeraPlatformParams params(String unitId, VelmeraAdInfo requestInfo) {
        return new VelmeraPlatformParamsImpl() {
            @Override
            public String adUnitId() {
                return unitId;
            }

            @Override
            public VelmeraAdFormat velmeraAdFormat() {
                return format;
            }

            @Override
            public boolean isBiddingAd() {
                return false;
            }
        };
    }

    /** Null when the position can be loaded: a blank id is a bad request, as is an unknown one. */
    static VelmeraError loadError(String positionId) {
        if (TextUtils.isEmpty(positionId)) {
            return new VelmeraAdapterError(VelmeraAdapterError.BAD_REQUEST.getCode(), "position id is empty");
        }
        if (!VelmeraSdkConfiguration.Instance.isInit()) {
            return VelmeraAdapterError.NOT_INITIALIZED;
        }
        ConfigPositionBean position = VelmeraCore.configPositions.get(positionId);
        if (position == null || position.getPlatforms() == null || position.getPlatforms().isEmpty()) {
            return new VelmeraAdapterError(VelmeraAdapterError.BAD_REQUEST.getCode(), "unknown position " + positionId);
        }
        return null;
    }

    public void loadAd() {
        VelmeraError error = loadError(positionId);
        if (error == null) {
            unit = VelmeraCore.configPositions.get(positionId).getPlatforms().get(0);
            VelmeraAdapter platformAdapter = PlatformLoader.createAdapter(unit.getPlatform(), logger);
            adapter = platformAdapter == null ? null
                    : AdapterFactory.create(logger, VelmeraAdViewAdapter.class, platformAdapter.getClass().getName(), logger);
            error = adapter == null ? new VelmeraAdapterError(1000, "no adapter for " + unit.getPlatform()) : null;
        }
        if (error != null) {
            VelmeraError failure = error;
            ThreadUtils.getMainHandler().post(() -> onLoadFailed(failure));
            return;
        }
        VelmeraAdInfo requestInfo = new VelmeraAdInfo(positionId, unit.getAdUnitId(), unit.getPlatform(), format, requestId, 0);
        SingleLoadManager.load(new AdTask<VelmeraAdInfo>() {
            @Override
            public ThreadMode getThreadMode() {
                return ThreadMode.MAIN;
            }

            @Override
            public void load(TaskCallback<VelmeraAdInfo> callback) {
                pending = callback;
                adapter.loadAd(params(unit.getAdUnitId(), requestInfo), ActivityUtils.getTopActivity(), adapterListener);
            }

            @Override
            public VelmeraAdInfo buildErrorResult(Throwable throwable) {
                return null;
            }
        }, result -> {
            if (destroyed) {
                return;
            }
            if (result.getStatus() == LoadResult.Status.SUCCESS) {
                adInfo = result.getData();
                onLoaded(adInfo);
            } else {
                onLoadFailed(result.getError());
            }
        });
    }

    public boolean isReady() {
        return !destroyed && adInfo != null && adapter.isReady();
    }

    /** A null container shows the ad full screen. */
    void show(ViewGroup container) {
        if (!isReady()) {
            ThreadUtils.getMainHandler().post(() -> onShowFailed(adInfo, VelmeraAdapterError.AD_NOT_READY));
            return;
        }
        adapter.showAd(ActivityUtils.getTopActivity(), container, adapterListener);
    }

    public void winNotice(double price) {
        if (adapter != null) {
            adapter.onBidingCallback(true, new VelmeRaLossInfo(price));
        }
    }

    public void lossNotice(VelmeRaLossInfo info) {
        if (adapter != null) {
            adapter.onBidingCallback(false, info);
        }
    }

    public void destroy() {
        destroyed = true;
        if (adapter != null) {
            adapter.destroy();
        }
    }
}
