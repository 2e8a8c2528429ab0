/*
 * Bridges one reward-video placement from the qumeng ad library into the velrilio mediation
 * adapter contract. loadAd reads the placement id from mediationInfo, builds a request and passes
 * it to a request object from AiClkAdManager. The asynchronous load listener stores the returned
 * ad object and sets the ready flag. When client-side bidding is on, it reports a bid price first,
 * then load success. showAd plays only when isReady holds and relays each playback callback to the
 * matching call method of the base class. The stored ad object is shared with notifyBiddingResult,
 * which forwards win or loss results through Utils, and destroyAd releases it and clears
 * readiness.
 */
package com.velrilio.qumeng;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.qumeng.advlib.api.AiClkAdManager;
import com.qumeng.advlib.core.AdRequestParam;
import com.qumeng.advlib.core.IMultiAdObject;
import com.qumeng.advlib.core.IMultiAdRequest;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class RewardAdAdapter extends WMCustomRewardAdapter {

    private static final String TAG = "qumeng.RewardAdAdapter";
    /**
     * Set only by a successful load callback and cleared by destroyAd. It is both the object
     * played in showAd and the one returned as the channel object.
     */
    private IMultiAdObject adObject;
    private String placementId;

    /**
     * Kept apart from adObject so that isReady needs both a stored object and a completed load;
     * loadAd clears it before each new request.
     */
    private boolean isReady = false;

    @Override
    public Object getChannelObject() {
        return adObject;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> customAdapterMap, Map<String, Object> mediationInfo) {
        try {
            // Cleared first so an ad from an earlier load is not reported ready while a new load
            // runs or after that load fails.
            isReady = false;
            placementId = (String) mediationInfo.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // TextUtils.isEmpty treats a null id and an empty id alike, so the load fails at once
            // with internal code 141 and no request is sent. A value that is not a String throws
            // on the cast above and is reported as code 142 by the catch block.
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("fullscreen", 1);
            AdRequestParam adRequestParam = new AdRequestParam.Builder()
                    .adslotID(placementId)
                    .adType(4)
                    .extraBundle(bundle)
                    .adLoadListener(new AdRequestParam.ADLoadListener() {
                        @Override
                        public void onAdFailed(String errorMsg) {
                            LogFactory.getLogger().i(TAG, () -> " onAdFailed " + errorMsg);
                            callLoadFail(AdapterProxy.getAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), errorMsg));
                        }

                        @Override
                        public void onADLoaded(IMultiAdObject adObject) {
                            LogFactory.getLogger().i(TAG, () -> " onADLoaded");
                            // A null object is reported as a load failure with internal code 143,
                            // so the adapter never stores an empty result or marks it ready.
                            if (adObject == null) {
                                TBError error = TBError.ERROR_ADN_LOAD.copy();
                                error.setInternalCode(143);
                                error.setMessage(error.getMessage() + ": " + "加载回调的参数广告对象/列表为空");
                                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                                return;
                            }

                            RewardAdAdapter.this.adObject = adObject;
                            isReady = true;

                            // 1 = client-side bidding
                            if (getBiddingType() == 1) {
                                // The price string is the eCPM when it is positive, else "0". For
                                // example, an eCPM of 250 yields "250", while 0 or a negative
                                // value yields "0". The bid is reported before callLoadSuccess.
                                String price = RewardAdAdapter.this.adObject.getECPM() > 0 ?
                                        String.valueOf(RewardAdAdapter.this.adObject.getECPM()) : "0";
                                callLoadBiddingSuccess(new BidPrice(price));
                            }
                            callLoadSuccess();
                        }

                    })
                    .build();
            // If the manager returns no request object, the load fails with the generic load error
            // message plus a note, and no internal code is set.
            IMultiAdRequest multiAdRequest = AiClkAdManager.getInstance().createAdRequest();
            if (multiAdRequest != null) {
                multiAdRequest.invokeADV(adRequestParam);
            } else {
                callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), TBError.ERROR_ADN_LOAD.getMessage() + ": multiAdRequest is null"));
            }
        } catch (Throwable e) {
            // Any throwable from the cast, the builder or invokeADV becomes a load failure with
            // internal code 142 and the exception message appended.
            e.printStackTrace();
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        return adObject != null && isReady;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return super.getMediaExtraOption();
    }

    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        Utils.notifyBiddingResult(adObject, bidResult);
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> option, Map<String, Object> extra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            // Showing without a ready ad reports a play error built from the not-ready error, not
            // a load failure.
            if (isReady()) {
                adObject.showRewardVideo(activity, new AdRequestParam.ADRewardVideoListener() {
                    @Override
                    public void onAdShow(Bundle extra) { // 广告展示
                        callVideoAdShow();
                    }

                    @Override
                    public void onAdClick(Bundle extra) { // 广告点击
                        callVideoAdClick();
                    }

                    @Override
                    public void onAdClose(Bundle extra) { // 广告关闭
                        callVideoAdClosed();
                    }

                    @Override
                    public void onVideoComplete(Bundle extra) { // 视频播放完毕
                        callVideoAdPlayComplete();
                    }

                    @Override
                    public void onVideoError(Bundle extra) { // 视频出错
                        callVideoAdPlayError(new WMAdapterError(TBError.ERROR_ADN_SHOW.getErrorCode(), "qm onVideoError"));
                    }

                    @Override
                    public void onReward(Bundle extra) { // 发放奖励
                        // The Bundle is not inspected, so every onReward reports the reward as
                        // granted.
                        callVideoAdReward(true);
                    }

                    @Override
                    public void onSkippedVideo(Bundle extra) { // 用户点击跳过
                        callVideoAdSkipped();
                    }
                });
            } else {
                TBError error = TBError.ERROR_ADN_NOT_READY.copy();
                callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
            }
        } catch (Throwable e) {
            // A throw while starting playback is reported as a play error. Its extra code string
            // is internal code 163, and its internal message keeps the exception message.
            e.printStackTrace();
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; " + "渠道展示崩溃异常");
            error.setInternalMsg(e.getMessage());
            callVideoAdPlayError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }


    @Override
    public void destroyAd() {
        // Only a stored object is destroyed, and the reference is then dropped so later calls see
        // no ad. Clearing the flag afterwards makes isReady false even if no ad was ever loaded.
        if (adObject != null) {
            adObject.destroy();
            adObject = null;
        }
        isReady = false;
    }


}
