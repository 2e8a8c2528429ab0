/*
 * Loads one TT banner express ad for a host placement, renders it, and exposes the rendered view
 * to the host. loadAd checks for an Activity context and a placement id, works out the slot size,
 * and requests the ad with this object as the listener. onNativeExpressAdLoad keeps the first ad,
 * wires its interaction and dislike callbacks, and calls render. onRenderSuccess stores the view
 * and reports the bid price and then load success. Load errors, empty ad lists, render failures
 * and exceptions all end in callLoadFail. The ad and view fields are shared across these callbacks
 * and cleared by destroyAd.
 */
package com.velrilio.gromore;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerAdAdapter extends WMCustomBannerAdapter implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {

    private static final String TAG = "gromore.BannerAdAdapter";
    private TTNativeExpressAd ttNativeExpressAd;
    private String placementId;
    /**
     * Held weakly so that the adapter does not keep the Activity alive. It is used only to attach
     * the dislike callback, and only if the Activity still exists when the load callback arrives.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set only in onRenderSuccess, so isReady stays false between load and render.
     */
    private View bannerView;

    @Override
    public Object getChannelObject() {
        return ttNativeExpressAd;
    }


    @Override
    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {

        try {
            // A non-Activity context fails with internal code 140 before any size parsing or SDK
            // call.
            if (!(context instanceof Activity)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(140);
                error.setMessage(error.getMessage() + ": " + "传入的 context 必须为 activity");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            float width = 0;
            float height = 0;
            try {
                if (localExtra != null) {
                    // 以 gromore adslot尺寸为准
                    Object widthObject = localExtra.get("ad_key_width");
                    // The slot size from localExtra wins when both values are nonzero. The (int) cast
                    // throws for a non-Integer value, and that exception skips the adSize fallback
                    // below.
                    if (widthObject != null && 0 != ((int) widthObject)) {
                        width = Float.parseFloat(String.valueOf(widthObject));
                    }
                    Object heightObject = localExtra.get("ad_key_height");
                    if (heightObject != null && 0 != ((int) heightObject)) {
                        height = Float.parseFloat(String.valueOf(heightObject));
                    }
                }
                // Fallback to half the server adSize. For example, "640x100" gives 320 x 50. A
                // missing adSize, or one without an "x", throws here. The exception is only
                // printed, and loading continues with whatever width and height were already set.
                if (width == 0 || height == 0) {
                    // 以 adSize 尺寸为准，格式为 "宽x高"，取一半
                    String adSize = (String) serverExtra.get("adSize");
                    String width_Str = adSize.substring(0, adSize.indexOf("x"));
                    width = Float.parseFloat(width_Str) / 2.0f;
                    String height_Str = adSize.substring(adSize.indexOf("x") + 1);
                    height = Float.parseFloat(height_Str) / 2.0f;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // A null serverExtra throws here. The outer catch then reports it with internal code
            // 142.
            placementId = (String) serverExtra.get("placementId");
            // 必须是activity
            activityRef = new WeakReference<>((Activity) context);
            // Copies taken because the lambda needs effectively final values.
            float finalWidth = width;
            float finalHeight = height;
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + ":" + finalWidth + ":" + finalHeight);
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": " + 141);
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            TTAdManager ttAdManager = TTAdSdk.getAdManager();
            // The ad loader gets the application context. The Activity is needed only for the
            // dislike dialog.
            TTAdNative adNative = ttAdManager.createAdNative(context.getApplicationContext());
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(placementId)
                    // view的期望尺寸
                    .setExpressViewAcceptedSize(width, height)
                    .setAdCount(1)
                    .build();
            adNative.loadBannerExpressAd(adSlot, this);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": " + "调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        return ttNativeExpressAd != null && bannerView != null;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        // With a loaded ad, the map always holds the SDK and plugin versions. request_id is added
        // only when the TT media extra info has one.
        if (ttNativeExpressAd != null) {
            Map<String, Object> extraOption = AdapterProxy.getExtraOption();
            Map<String, Object> mediaExtraInfo = ttNativeExpressAd.getMediaExtraInfo();
            if (mediaExtraInfo != null) {
                Object requestId = mediaExtraInfo.get("request_id");
                if (requestId != null) {
                    Map<String, Object> stringObjectMap = new HashMap<>();
                    stringObjectMap.put("request_id", requestId);
                    stringObjectMap.putAll(extraOption);
                    return stringObjectMap;
                }
            }
            return extraOption;
        }
        return super.getMediaExtraOption();
    }

    @Override
    public void notifyBiddingResult(WMBidResult wmBidResult) {
        LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + wmBidResult.isWin + ":" + wmBidResult.winEcpm);
        try {
            // Parse failures of the eCPM strings are caught below. The loss reason and channel may
            // be null for values that AdapterProxy does not map.
            if (ttNativeExpressAd != null && wmBidResult != null) {
                if (wmBidResult.isWin) {
                    ttNativeExpressAd.win(Double.parseDouble(wmBidResult.lossEcpm));
                } else {
                    ttNativeExpressAd.loss(Double.parseDouble(wmBidResult.winEcpm), AdapterProxy.getTTReason(wmBidResult.loseReason), AdapterProxy.getTTChannel(wmBidResult.adn));
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // Calls the host cleanup first, then destroys the TT ad and drops both references, so
        // isReady is false afterwards.
        if (ttNativeExpressAd != null) {
            ttNativeExpressAd.destroy();
            ttNativeExpressAd = null;
        }
        if (bannerView != null) {
            bannerView.destroyDrawingCache();
            bannerView = null;
        }
    }

    @Override
    public void onError(int code, String message) {
        LogFactory.getLogger().i(TAG, () -> "onError: " + code + "; " + message);
        // The extra error code is the number after "reason:" in the message. For example, "...
        // reason: 40016" gives "40016", and a message with no match gives "".
        callLoadFail(new WMAdapterError(code, AdapterProxy.getReason(message), message));
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        LogFactory.getLogger().i(TAG, () -> "onNativeExpressAdLoad: " + (list == null ? "null" : list.size()));
        // Only the first ad is used, because the slot asks for one. An empty list or a null first
        // element fails with internal code 143.
        if (list == null || list.isEmpty() || list.get(0) == null) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": " + "加载回调的参数广告对象/列表为空");
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            return;
        }
        ttNativeExpressAd = list.get(0);
        ttNativeExpressAd.setExpressInteractionListener(this);


        if (activityRef != null && activityRef.get() != null) {

            ttNativeExpressAd.setDislikeCallback(activityRef.get(), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int index, String options, boolean enforce) {
                    // Choosing a dislike option is reported as the banner being closed. Cancelling
                    // or showing the dialog reports nothing.
                    callBannerAdClosed();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onShow() {
                }
            });
        }
        // Rendering finishes asynchronously in onRenderSuccess or onRenderFail.
        ttNativeExpressAd.render();
    }

    @Override
    public void onAdClicked(View view, int type) {
        LogFactory.getLogger().i(TAG, () -> "onAdClicked: " + view + "; " + type);
        callBannerAdClick();
    }

    @Override
    public void onAdShow(View view, int type) {
        LogFactory.getLogger().i(TAG, () -> "onAdShow: " + view + "; " + type);
        callBannerAdShow();
    }

    @Override
    public void onRenderFail(View view, String message, int code) {
        LogFactory.getLogger().i(TAG, () -> "onRenderFail: " + view + "; " + message + "; " + code);
        // A render failure is reported to the host as a load failure, because the ad never became
        // usable.
        callLoadFail(new WMAdapterError(code, message));
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        LogFactory.getLogger().i(TAG, () -> "onRenderSuccess: " + view + "; " + width + "; " + height);
        bannerView = ttNativeExpressAd.getExpressAdView();
        //获取SDK渲染好的信息流模板广告view
        if (ttNativeExpressAd != null && getBiddingType() == 1) {
            callLoadBiddingSuccess(new BidPrice(AdapterProxy.getBestEcpm(ttNativeExpressAd)));
        }
        callLoadSuccess();
    }
}
