/*
 * Loads one interstitial ad through the network SDK and shows it on request, relaying each step to
 * the mediation layer. loadAd checks the placement and sends a request whose listener stores the
 * returned ad object, marks it ready, and reports the optional bid price and then load success.
 * showAd proceeds only when isReady holds; it attaches a download listener and calls
 * showInteractionAd, mapping click, exposure, failure and close to the video callbacks. destroyAd
 * releases the ad object, so any later show reports not ready until the next successful load.
 */
package com.velrilio.qumeng;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.qumeng.advlib.api.AiClkAdManager;
import com.qumeng.advlib.core.AdRequestParam;
import com.qumeng.advlib.core.IAppDownloadListener;
import com.qumeng.advlib.core.IMultiAdObject;
import com.qumeng.advlib.core.IMultiAdRequest;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomInterstitialAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 插屏 自定义广告适配器
 */
public class InterstitialAdAdapter extends WMCustomInterstitialAdapter {

    private static final String TAG = "qumeng.InterstitialAdAdapter";
    /**
     * Held from the successful load callback until destroyAd. showAd uses it only after isReady
     * confirms it is non-null.
     */
    private IMultiAdObject adObject;
    private boolean isReady = false;
    /**
     * Kept from the last loadAd so that showAd can log it.
     */
    private String placementId;

    @Override
    public Object getChannelObject() {
        return adObject;
    }

    @Override
    public void loadAd(final Context context, final Map<String, Object> adExtra, Map<String, Object> allAdExtra) {
        try {
            // Reset so that a show attempt during a reload is rejected, even while an earlier ad
            // object is still held.
            isReady = false;
            // Read from allAdExtra. An empty or missing value fails with internal code 141 before
            // any request is made.
            placementId = (String) allAdExtra.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            if (TextUtils.isEmpty(placementId)) {
                final TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(String.format("%s: 传入的渠道代码位等参数为空", tbError.getMessage()));
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }

            // Unlike the banner request, this one sets no container and no ad count.
            AdRequestParam adRequestParam = new AdRequestParam.Builder().adslotID(placementId).adType(2)
                    .adLoadListener(new AdRequestParam.ADLoadListener() {
                        @Override
                        public void onADLoaded(IMultiAdObject multiAdObject) {
                            LogFactory.getLogger().i(TAG, () -> "onADLoaded");
                            // A null callback object is reported as a load failure with internal
                            // code 143.
                            if (multiAdObject == null) {
                                final TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                                tbError.setInternalCode(143);
                                tbError.setMessage(String.format("%s: 加载回调的参数广告对象/列表为空", tbError.getMessage()));
                                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                                return;
                            }

                            adObject = multiAdObject;
                            isReady = true;

                            // When getBiddingType() returns 1, the bid price is reported before
                            // callLoadSuccess. A non-positive eCPM is sent as the string 0:
                            // getECPM() of 80 gives BidPrice of 80, and -1 gives 0.
                            if (getBiddingType() == 1) {
                                String ecpm = "0";
                                if (adObject != null && adObject.getECPM() > 0) {
                                    ecpm = String.valueOf(adObject.getECPM());
                                }
                                callLoadBiddingSuccess(new BidPrice(ecpm));
                            }

                            callLoadSuccess();
                        }

                        @Override
                        public void onAdFailed(String errorMessage) {
                            LogFactory.getLogger().i(TAG, () -> "onAdFailed");
                            // The SDK text may carry its own JSON error codes; otherwise the
                            // generic load code is paired with the raw text.
                            callLoadFail(AdapterProxy.getAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), errorMessage));
                        }
                    }).build();
            //获取 IMultiAdRequest 实例
            IMultiAdRequest multiAdRequest = AiClkAdManager.getInstance().createAdRequest();
            // A null request object is reported as a load failure instead of causing a
            // NullPointerException.
            if (multiAdRequest != null) {
                //使用 IMultiAdRequest 传入 AdRequestParam 请求广告
                multiAdRequest.invokeADV(adRequestParam);
            } else {
                callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), TBError.ERROR_ADN_LOAD.getMessage() + ": " +"multiAdRequest is null"));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            final TBError tbError = TBError.ERROR_ADN_LOAD.copy();
            tbError.setInternalCode(142);
            tbError.setMessage(String.format("%s: 调用三方 load 方法异常崩溃: %s", tbError.getMessage(), throwable.getMessage()));
            callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
        }
    }

    /**
     * 当前广告是否准备好
     */
    @Override
    public boolean isReady() {
        return adObject != null && isReady;
    }

    @Override
    public Map<String, Object> getMediaExtraOption() {
        return super.getMediaExtraOption();
    }

    /**
     * 汇总竞价结果回调
     */
    @Override
    public void notifyBiddingResult(WMBidResult result) {
        Utils.notifyBiddingResult(adObject, result);
    }

    /**
     * 展示广告
     */
    @Override
    public void showAd(Activity activity, HashMap<String, String> option, Map<String, Object> allAdExtra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            // Without a ready ad, the show fails with ERROR_ADN_NOT_READY and nothing is
            // displayed.
            if (isReady()) {
                adObject.setDownloadListener(new IAppDownloadListener() {
                    // callVideoAdDownload fires on the first download progress only, not on each
                    // progress update. A new listener is created on every showAd, so this flag
                    // starts false for each show.
                    private boolean callStartDownload = false;

                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadPaused(long received, long total, String fileName) {

                    }

                    @Override
                    public void onDownloadActive(long received, long total, String fileName) {
                        if (!callStartDownload) {
                            callStartDownload = true;
                            callVideoAdDownload();
                        }
                    }

                    @Override
                    public void onDownloadCompleted(String fileName) {

                    }

                    @Override
                    public void onDownloadFailed() {

                    }

                    @Override
                    public void onInstalled(String packageName) {

                    }
                });

                // Click, exposure, failure and close are forwarded as video ad callbacks. Show
                // failures use ERROR_ADN_SHOW as the fallback code when the SDK text carries none.
                adObject.showInteractionAd(activity, new AdRequestParam.ADInteractionListener() {
                    @Override
                    public void onAdClick() {
                        callVideoAdClick();
                    }

                    @Override
                    public void onADExposed() {
                        callVideoAdShow();
                    }

                    @Override
                    public void onAdFailed(String errorMessage) {
                        callVideoAdPlayError(AdapterProxy.getAdapterError(TBError.ERROR_ADN_SHOW.getErrorCode(), errorMessage));
                    }

                    @Override
                    public void onAdClose(Bundle bundle) {
                        callVideoAdClosed();
                    }
                });
            } else {
                final TBError tbError = TBError.ERROR_ADN_NOT_READY.copy();
                callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), tbError.getMessage()));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            final TBError tbError = TBError.ERROR_ADN_SHOW.copy();
            tbError.setInternalCode(163);
            tbError.setMessage(String.format("%s; 渠道展示崩溃异常", tbError.getMessage()));
            tbError.setInternalMsg(throwable.getMessage());
            callVideoAdPlayError(new WMAdapterError(tbError.getErrorCode(), String.valueOf(tbError.getInternalCode()), tbError.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        // Afterwards isReady is false, so showAd reports not ready until a new load succeeds.
        super.destroyAd();
        if (adObject != null) {
            adObject.destroy();
            adObject = null;
        }
        isReady = false;
    }
}
