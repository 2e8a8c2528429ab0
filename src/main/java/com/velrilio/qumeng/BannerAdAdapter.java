/*
 * Loads one banner ad through the network SDK and relays its lifecycle to the mediation layer.
 * loadAd checks the placement, creates a FrameLayout container and sends a request. The request's
 * load listener stores the returned ad object, binds it into that container, and wires close,
 * click, exposure and show-failure events to the banner callbacks. getBannerView hands out the
 * container, isReady reports whether a loaded ad is held, and destroyAd releases the ad object and
 * clears the ready flag. SDK error text is converted with AdapterProxy.getAdapterError.
 */
package com.velrilio.qumeng;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.qumeng.advlib.api.AiClkAdManager;
import com.qumeng.advlib.core.AdRequestParam;
import com.qumeng.advlib.core.IMultiAdObject;
import com.qumeng.advlib.core.IMultiAdRequest;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

/**
 * Banner 自定义广告适配器
 */
public class BannerAdAdapter extends WMCustomBannerAdapter {

    private static final String TAG = "qumeng.BannerAdAdapter";
    /**
     * Set only by a successful load callback and cleared by destroyAd. It is null before then, and
     * that null is what getChannelObject and notifyBiddingResult see.
     */
    private IMultiAdObject adObject;
    /**
     * Replaced on every loadAd that passes the placement check, so a view handed out earlier by
     * getBannerView is not the one a newer ad binds into. It is null before the first such load.
     */
    private FrameLayout myLayout;
    private String placementId;
    /**
     * Although this is a boxed Boolean, it is only ever assigned literals, so it is never null.
     */
    private Boolean isReady = false;

    @Override
    public Object getChannelObject() {
        return adObject;
    }

    @Override
    public View getBannerView() {
        return myLayout;
    }

    @Override
    public void loadAd(final Context context, final Map<String, Object> adExtra, Map<String, Object> allAdExtra) {
        try {
            // Cleared first, so isReady reports false while the new request is in flight, even if
            // an earlier ad object is still held.
            isReady = false;
            // The placement comes from allAdExtra, not from adExtra.
            placementId = (String) allAdExtra.get("placementId");
            // Both sizes stay 0; they are logged but not passed to the request.
            int screenWidth = 0;    // 单位是 dp
            int screenHeight = 0;   //  单位是 dp

            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId + ":" + screenWidth + ":" + screenHeight);
            // An empty or missing placement fails with internal code 141 and returns before any
            // container or request is created.
            if (TextUtils.isEmpty(placementId)) {
                final TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                tbError.setInternalCode(141);
                tbError.setMessage(String.format("%s: 传入的渠道代码位等参数为空", tbError.getMessage()));
                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                return;
            }
            //创建横幅广告容器
            myLayout = new FrameLayout(context);
            AdRequestParam adRequestParam = new AdRequestParam.Builder().adslotID(placementId).adType(3).adCount(1)
                    .adViewContainer(myLayout)
                    .adLoadListener(new AdRequestParam.ADLoadListener() {
                        @Override
                        public void onADLoaded(IMultiAdObject multiAdObject) {
                            LogFactory.getLogger().i(TAG, () -> " onADLoaded");
                            // A null ad object is reported as a load failure with internal code
                            // 143 instead of as a success.
                            if (multiAdObject == null) {
                                final TBError tbError = TBError.ERROR_ADN_LOAD.copy();
                                tbError.setInternalCode(143);
                                tbError.setMessage(String.format("%s: 加载回调的参数广告对象/列表为空", tbError.getMessage()));
                                callLoadFail(new WMAdapterError(tbError.getErrorCode(), tbError.getExtraErrorCode(), tbError.getMessage()));
                                return;
                            }

                            adObject = multiAdObject;
                            // The ready flag is set before the listeners are attached and before
                            // success is reported.
                            isReady = true;

                            adObject.setADStateListener(new IMultiAdObject.ADStateListener() {
                                @Override
                                public void onAdEvent(int eventType, Bundle bundle) {
                                    LogFactory.getLogger().i(TAG, () -> " eventType = " + eventType);
                                    // Only event type 2 is forwarded, as a banner close; any other
                                    // event type is just logged.
                                    if (eventType == 2) {
                                        callBannerAdClosed();
                                    }
                                }
                            });

                            // Binds into myLayout, the same view getBannerView returns. Click,
                            // exposure and failure events from this binding map onto the banner
                            // callbacks, and show failures fall back to the ERROR_ADN_SHOW code.
                            adObject.bindView(myLayout, new IMultiAdObject.ADEventListener() {
                                @Override
                                public void onAdClick() {
                                    LogFactory.getLogger().i(TAG, () -> " onAdClick");
                                    callBannerAdClick();
                                }

                                @Override
                                public void onADExposed() {
                                    LogFactory.getLogger().i(TAG, () -> " onADExposed");
                                    callBannerAdShow();
                                }

                                @Override
                                public void onAdFailed(String errorMessage) {
                                    LogFactory.getLogger().i(TAG, () -> " onAdFailed:" + errorMessage);
                                    callBannerAdShowError(AdapterProxy.getAdapterError(TBError.ERROR_ADN_SHOW.getErrorCode(), errorMessage));
                                }
                            });


                            // Video state callbacks are accepted but ignored.
                            adObject.setOnMediaStateListener(new IMultiAdObject.MediaStateListener() {
                                @Override
                                public void onVideoReady() {

                                }

                                @Override
                                public void onVideoStart() {

                                }

                                @Override
                                public void onVideoPause() {

                                }

                                @Override
                                public void onVideoResume() {

                                }

                                @Override
                                public void onVideoCompleted() {

                                }

                                @Override
                                public void onVideoStop() {

                                }
                            });

                            // When getBiddingType() returns 1, the price is reported before
                            // callLoadSuccess. A non-positive eCPM is sent as the string 0:
                            // getECPM() of 0 gives BidPrice of 0, while 150 gives BidPrice of 150.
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
                            LogFactory.getLogger().i(TAG, () -> " onAdFailed:" + errorMessage);
                            // SDK failure text is searched for its own JSON codes; if it has none,
                            // the generic load error code is used with the raw text.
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
                callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), TBError.ERROR_ADN_LOAD.getMessage() + ": " + "multiAdRequest is null"));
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
        // Requires both the flag and a held ad object, so it is false after destroyAd and while a
        // reload is pending.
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
        // Passes the current ad object, which is null if no load has succeeded yet or after
        // destroyAd.
        Utils.notifyBiddingResult(adObject, result);
    }

    @Override
    public void destroyAd() {
        // Releases the SDK ad object and clears the ready flag. The container in myLayout is left
        // in place.
        super.destroyAd();
        if (adObject != null) {
            adObject.destroy();
            adObject = null;
        }
        isReady = false;
    }
}
