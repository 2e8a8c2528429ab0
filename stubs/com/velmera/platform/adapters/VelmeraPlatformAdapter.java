/* Stand-in for the Velmera ad SDK (outside code, an ad service): the platform adapter that
 * PlatformLoader builds by name for the "Velmera" platform label. It serves the unit fills of the
 * ad data's "velmera" section: a unit id absent there is a no-fill, a blank one a bad request. It
 * answers on the main thread, shows the creative's title on a solid colour (in the given container,
 * else full screen over the activity) and ends by itself as a user would: an app-open or
 * interstitial closes after its countdown, a rewarded video completes, grants the reward and closes. */
package com.velmera.platform.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmera.core.wrapper.AdWrapper;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.Logger;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.adapter.VelmeraAdViewAdapter;
import com.velmera.media.adapter.VelmeraRewardedAdapter;
import com.velmera.media.adapter.VelmeraS2STokenCallback;
import com.velmera.media.adapter.listener.VelmeraAdViewAdapterListener;
import com.velmera.media.adapter.listener.VelmeraRewardedAdapterListener;
import com.velmera.media.adapter.params.VelmeraPlatformParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import standin.AdData;

public class VelmeraPlatformAdapter implements VelmeraRewardedAdapter, VelmeraAdViewAdapter {
    private static final String TAG = "VelmeraPlatformAdapter";
    private static final long ANSWER_DELAY_MS = 150;
    private static final long PLAY_MS = 3000;
    /** The platform app id of the last successful init; loads fail before one. */
    private static volatile String initializedAppId;

    private final Logger logger;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoadedAd ad;
    private TextView shownView;
    private boolean shown;

    public VelmeraPlatformAdapter(Logger logger) {
        this.logger = logger;
    }

    /** The ad object a load hands back; the SDK reads its material by field paths. */
    public static final class LoadedAd {
        final String unitId;
        final VelmeraAdFormat format;
        final JSONObject creative;

        LoadedAd(String unitId, VelmeraAdFormat format, JSONObject creative) {
            this.unitId = unitId;
            this.format = format;
            this.creative = creative;
        }
    }

    @Override
    public void initializes(VelmeraInitAdapterParamsImpl params, Activity activity, OnCompletionListener listener) {
        String appId = params == null ? null : params.getAppId();
        handler.post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, "platform appId is empty");
            } else {
                initializedAppId = appId;
                listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null);
            }
        });
    }

    @Override
    public String getSdkVersion() {
        return "6.2.0";
    }

    @Override
    public Boolean shouldInitializeOnUiThread() {
        return Boolean.FALSE;
    }

    @Override
    public void getS2SBidToken(String unitId, VelmeraS2STokenCallback callback) {
        getS2SBidToken(unitId, null, null, callback);
    }

    /** A token names the platform app, the unit and the time; null for a blank unit or before init. */
    @Override
    public void getS2SBidToken(String unitId, VelmeraInitAdapterParamsImpl params, Activity activity, VelmeraS2STokenCallback callback) {
        String appId = params != null ? params.getAppId() : initializedAppId;
        if (TextUtils.isEmpty(unitId) || TextUtils.isEmpty(appId) || initializedAppId == null) {
            callback.onSdkInfo(null);
            return;
        }
        String token = "{\"app\":" + JSONObject.quote(appId) + ",\"unit\":" + JSONObject.quote(unitId)
                + ",\"ts\":" + System.currentTimeMillis() + "}";
        callback.onSdkInfo(Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    @Override
    public void onBidingCallback(boolean win, VelmeRaLossInfo info) {
        logger.iLog(TAG, (win ? "win" : "loss") + " notice " + (ad == null ? "" : ad.unitId) + " " + info);
    }

    @Override
    public boolean isReady() {
        return ad != null && !shown;
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeView();
        ad = null;
    }

    @Override
    public void loadRewardedAd(AdWrapper.LoadRequest request, Activity activity, VelmeraRewardedAdapterListener listener) {
        load(request.getAdUnitId(), VelmeraAdFormat.REWARDED, listener::onRewardedAdLoaded,
                error -> listener.onRewardedAdLoadFailed(null, error));
    }

    @Override
    public void showRewardedAd(AdWrapper.LoadRequest request, Activity activity, VelmeraRewardedAdapterListener listener) {
        Bundle info = new Bundle();
        info.putString("unit_id", request.getAdUnitId());
        show(activity, null, () -> listener.onRewardedAdDisplayed(info),
                error -> listener.onRewardedAdDisplayFailed(info, error),
                () -> listener.onRewardedAdClicked(info), () -> {
                    listener.onUserRewarded(info);
                    listener.onRewardedAdHidden(info);
                });
    }

    @Override
    public void loadAd(VelmeraPlatformParams params, Activity activity, VelmeraAdViewAdapterListener listener) {
        load(params.adUnitId(), params.velmeraAdFormat(), listener::onAdLoaded, listener::onAdLoadFailed);
    }

    @Override
    public void showAd(Activity activity, ViewGroup container, VelmeraAdViewAdapterListener listener) {
        show(activity, container, listener::onAdDisplayed, listener::onAdDisplayFailed, listener::onAdClicked,
                listener::onAdHidden);
    }

    private void load(String unitId, VelmeraAdFormat format, BiConsumer<Bundle, Object> loaded,
                      Consumer<VelmeraAdapterError> failed) {
        JSONObject fills = AdData.section("velmera").optJSONObject("fills");
        JSONObject fill = fills == null || unitId == null ? null : fills.optJSONObject(unitId);
        handler.postDelayed(() -> {
            if (initializedAppId == null) {
                failed.accept(VelmeraAdapterError.NOT_INITIALIZED);
            } else if (TextUtils.isEmpty(unitId)) {
                failed.accept(new VelmeraAdapterError(VelmeraAdapterError.BAD_REQUEST.getCode(), "unit id is empty"));
            } else if (fill == null) {
                failed.accept(VelmeraAdapterError.NO_FILL);
            } else {
                try {
                    JSONObject creative = new JSONObject(fill.toString())
                            .put("image", AdData.url(fill.optString("image")))
                            .put("icon", AdData.url(fill.optString("icon")));
                    ad = new LoadedAd(unitId, format, creative);
                    shown = false;
                    double ecpm = fill.optDouble("ecpm", 0);
                    Bundle bundle = new Bundle();
                    bundle.putDouble("ecpm", ecpm);
                    bundle.putDouble("revenue", ecpm / 1000);
                    bundle.putString("currency", "CNY");
                    bundle.putString("material", new JSONObject().put("title", creative.optString("title"))
                            .put("description", creative.optString("description")).put("cta", creative.optString("cta"))
                            .put("image", creative.optString("image")).put("icon", creative.optString("icon")).toString());
                    logger.iLog(TAG, "loaded " + unitId + " ecpm " + ecpm);
                    loaded.accept(bundle, ad);
                } catch (JSONException e) {
                    failed.accept(new VelmeraAdapterError(1000, e));
                }
            }
        }, ANSWER_DELAY_MS);
    }

    private void show(Activity activity, ViewGroup container, Runnable displayed, Consumer<VelmeraAdapterError> failed,
                      Runnable clicked, Runnable ended) {
        ViewGroup host = container != null ? container : activity == null ? null : activity.findViewById(android.R.id.content);
        if (!isReady() || host == null) {
            handler.post(() -> failed.accept(host == null
                    ? new VelmeraAdapterError(VelmeraAdapterError.AD_NOT_READY.getCode(), "nowhere to show") : VelmeraAdapterError.AD_NOT_READY));
            return;
        }
        shown = true;
        String title = ad.creative.optString("title");
        shownView = new TextView(host.getContext());
        shownView.setText(title);
        shownView.setTextColor(Color.WHITE);
        shownView.setGravity(Gravity.CENTER);
        shownView.setBackgroundColor(Color.HSVToColor(new float[]{Math.abs(title.hashCode()) % 360, 0.6f, 0.7f}));
        shownView.setOnClickListener(v -> clicked.run());
        host.addView(shownView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                container != null && ad.format == VelmeraAdFormat.BANNER ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
        logger.iLog(TAG, "show " + ad.unitId + " " + ad.format.getLabel());
        handler.post(displayed);
        handler.postDelayed(() -> {
            removeView();
            ended.run();
        }, PLAY_MS);
    }

    private void removeView() {
        if (shownView != null && shownView.getParent() instanceof ViewGroup) {
            ((ViewGroup) shownView.getParent()).removeView(shownView);
        }
        shownView = null;
    }
}
