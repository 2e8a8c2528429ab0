/*
 * Adapts a splash ad from the Baidu ad SDK to the mediation framework's custom splash contract.
 * loadAd builds request parameters from serverExtra and the last bid info. It then creates the
 * SplashAd with this object as its listener and starts the load. The SDK answers through the
 * SplashInteractionListener methods below, which set isReady and isMaterialReady and forward load,
 * bid, show, click, skip and close events to the base class. showAd needs both flags, so it must
 * follow a successful load, and destroyAd releases the SDK object and clears the field.
 */
package com.velrilio.baidu;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SplashAdAdapter extends WMCustomSplashAdapter implements SplashInteractionListener {
    private static final String TAG = "baidu.SplashAdAdapter";
    /**
     * Created anew on each loadAd and set to null by destroyAd, so every callback and query that
     * uses it checks for null first.
     */
    private SplashAd bdSplashAd;
    private String placementId;
    /**
     * Set once the load counts as succeeded for the current fill type; isReady() returns it unless
     * the channel object is asked instead.
     */
    private boolean isReady;
    /**
     * True only after the SDK reports its material cached; showAd refuses to show without it in
     * either fill type.
     */
    private boolean isMaterialReady;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // Both flags are reset first so a reload cannot report readiness left over from an
            // earlier ad.
            isMaterialReady = false;
            isReady = false;
            placementId = (String) serverExtra.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // An empty or missing placementId fails the load at once with internal code 141,
            // returning before any SDK object is created.
            if (TextUtils.isEmpty(placementId)) {
                TBError configError = TBError.ERROR_ADN_LOAD.copy();
                configError.setInternalCode(141);
                configError.setMessage(configError.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(configError.getErrorCode(), configError.getExtraErrorCode(), configError.getMessage()));
                return;
            }
            RequestParameters.Builder builder = new RequestParameters.Builder();

            Object isShowDownloadDialog = serverExtra.get("showDownloadDialog");
            // Only a value equal to the string "1" turns the dialog frame on; an absent value, or
            // an Integer 1, sends false.
            if (isShowDownloadDialog != null && isShowDownloadDialog.equals("1")) {
                builder.addExtra("use_dialog_frame", String.valueOf(true));
            } else {
                builder.addExtra("use_dialog_frame", String.valueOf(false));
            }
            // Results of the previous auction, if there are any, are sent to the SDK as custom
            // extension keys A to K on this request.
            BidInfo bidInfo = getLastBidInfo();
            if (bidInfo != null) {
                LogFactory.getLogger().d(TAG, () -> " bidInfo:" + bidInfo);
                builder
                        // 竞胜方
                        .addCustExt("A", bidInfo.getWinner())
                        // CPM价格
                        .addCustExt("B", bidInfo.getECpm())
                        // 竞价类型
                        .addCustExt("C", bidInfo.getBidType())
                        //竞胜曝光状态
                        .addCustExt("S", bidInfo.getExposureStatus())
                        // 点击状态
                        .addCustExt("D", bidInfo.getClickStatus())
                        //竞败原因
                        .addCustExt("H", bidInfo.getFailReason())
                        //第二价格
                        .addCustExt("I", bidInfo.getSecondPrice())
                        //竞价时间
                        .addCustExt("J", bidInfo.getBidTime())
                        //请求id
                        .addCustExt("K", bidInfo.getRequestId());
            }
            // Passing this as the listener routes all SDK events for this ad to the callback
            // methods below.
            bdSplashAd = new SplashAd(context, placementId, builder.build(), this);
            try {
                // A floor value that is not an Integer throws ClassCastException here; the inner
                // catch lets the load go on without a floor.
                Object bidFloor = serverExtra.get("bidFloor");
                if (bidFloor != null) {
                    bdSplashAd.setBidFloor((int) bidFloor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bdSplashAd.load();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            TBError loadError = TBError.ERROR_ADN_LOAD.copy();
            loadError.setInternalCode(142);
            loadError.setMessage(loadError.getMessage() + ": 调用三方 load 方法异常崩溃: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(loadError.getErrorCode(), loadError.getExtraErrorCode(), loadError.getMessage()));
        }

    }

    /**
     * isUseChannelIsReady()返回true时，由渠道广告对象判断是否可用
     */

    @Override
    public boolean isReady() {
        // When the channel decides, a null SDK object (before load or after destroyAd) counts as
        // not ready; otherwise the flag set by the load callbacks decides.
        if (isUseChannelIsReady()) {
            if (bdSplashAd != null) {
                return bdSplashAd.isReady();
            }
            return false;
        }
        return isReady;
    }


    /**
     * 通知最终竞胜结果
     *
     * @param bidResult 竞价结果
     */
    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ":" + bidResult.winEcpm);
            // Results are forwarded only when an ad object exists; a win sends the map's ecpm
            // entry and a loss its reason entry, each through String.valueOf, so a missing entry
            // arrives as "null".
            if (bdSplashAd != null && bidResult != null) {
                LinkedHashMap<String, Object> biddingResponse = AdapterProxy.castBiddingInfo(bidResult);
                LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult map: " + biddingResponse);
                if (bidResult.isWin) {
                    String ecpm = String.valueOf(biddingResponse.get("ecpm"));
                    AdapterProxy.win(bdSplashAd, ecpm, biddingResponse);
                } else {
                    String reason = String.valueOf(biddingResponse.get("reason"));
                    AdapterProxy.loss(bdSplashAd, reason, biddingResponse);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 扩展字段信息返回
     *
     * @return 含request_id的信息，没有时交给父类
     */

    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (bdSplashAd != null) {
            // When the SDK has a request_id for the loaded ad, a new map holding only that key is
            // returned; otherwise the base class supplies the options.
            Object requestId = bdSplashAd.getAdDataForKey("request_id");
            if (requestId != null) {
                Map<String, Object> option = new HashMap<>();
                option.put("request_id", requestId);
                return option;
            }
        }
        return super.getMediaExtraOption();
    }

    @Override
    public Object getChannelObject() {
        return bdSplashAd;
    }

    @Override
    public void showAd(ViewGroup parent, Map<String, Object> localExtra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            // Readiness and cached material are both required; if either is missing, an
            // ERROR_ADN_NOT_READY show error is reported and the SDK's show is not called.
            if (isReady()) {
                if (isMaterialReady) {
                    bdSplashAd.show(parent);
                } else {
                    callSplashAdShowError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(),
                            TBError.ERROR_ADN_NOT_READY.getMessage()));
                }
            } else {
                callSplashAdShowError(new WMAdapterError(TBError.ERROR_ADN_NOT_READY.getErrorCode(),
                        TBError.ERROR_ADN_NOT_READY.getMessage()));
            }
        } catch (Throwable throwable) {
            TBError showError = TBError.ERROR_ADN_SHOW.copy();
            showError.setInternalCode(163);
            showError.setMessage(showError.getMessage() + "; 渠道展示崩溃异常");
            showError.setInternalMsg(throwable.getMessage());
            callSplashAdShowError(new WMAdapterError(showError.getErrorCode(), String.valueOf(showError.getInternalCode()), showError.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // The SDK object is destroyed and dropped so later isReady, bidding and option calls see
        // null.
        if (bdSplashAd != null) {
            bdSplashAd.destroy();
            bdSplashAd = null;
        }
    }

    @Override
    public void onADLoaded() {
        LogFactory.getLogger().i(TAG, () -> "onADLoaded");
        // When getBiddingType() is 1, the SDK's eCPM level and pecpm string are reported as the
        // bid price, before any load success is signalled.
        if (bdSplashAd != null && getBiddingType() == 1) {
            double eCPMLevel = bdSplashAd.getECPMLevel();
            String pecpm = bdSplashAd.getPECPM();
            BidPrice bidPrice = new BidPrice(eCPMLevel, null, pecpm);
            callLoadBiddingSuccess(bidPrice);
        }
        // Fill type 1 (non-cache) treats this callback as load success; fill type 0 waits for
        // onAdCacheSuccess.
        if (getFillType() == 1) {
            //非缓存
            isReady = true;
            callLoadSuccess();
        }
    }

    @Override
    public void onAdFailed(String errorMessage) {
        LogFactory.getLogger().i(TAG, () -> "onAdFailed: " + errorMessage);
        // The SDK's message is passed through unchanged with the generic load error code.
        callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), errorMessage));
    }

    @Override
    public void onLpClosed() {
        LogFactory.getLogger().i(TAG, () -> "onLpClosed");
    }

    @Override
    public void onAdPresent() {
        LogFactory.getLogger().i(TAG, () -> "onAdPresent");
    }

    @Override
    public void onAdExposed() {
        LogFactory.getLogger().i(TAG, () -> "onAdExposed");
        // The show is reported to the framework on exposure; onAdPresent only logs.
        callSplashAdShow();
    }

    @Override
    public void onAdDismissed() {
        LogFactory.getLogger().i(TAG, () -> "onAdDismissed");
        callSplashAdClosed();
    }

    @Override
    public void onAdSkip() {
        LogFactory.getLogger().i(TAG, () -> "onAdSkip");
        callSplashAdSkipped();
    }

    @Override
    public void onAdClick() {
        LogFactory.getLogger().i(TAG, () -> "onAdClick");
        callSplashAdClick();
    }

    @Override
    public void onAdCacheSuccess() {
        LogFactory.getLogger().i(TAG, () -> "onAdCacheSuccess");
        // Material is marked ready here in both fill types, so after a non-cache load showAd still
        // waits for this callback.
        isMaterialReady = true;
        if (getFillType() == 0) {
            //缓存
            isReady = true;
            callLoadSuccess();
        }
    }

    @Override
    public void onAdCacheFailed() {
        // A cache failure clears the material flag and reports a load failure whatever the fill
        // type.
        isMaterialReady = false;
        LogFactory.getLogger().i(TAG, () -> "onAdCacheFailed");
        callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), TBError.ERROR_ADN_LOAD.getMessage() + ": onAdCacheFailed"));
    }
}
