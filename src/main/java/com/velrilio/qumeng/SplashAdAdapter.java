/*
 * Adapts one qumeng splash placement to the velrilio splash adapter contract, following the same
 * load, bid, show and destroy path as the reward adapter. loadAd sends a request built for the
 * placement id. The load listener keeps the returned ad object and sets the ready flag, reporting
 * a bid price under client-side bidding before load success. showAd draws the splash into the
 * caller's container only when both the flag and the object are present, turning splash events
 * into show, click, skip and close callbacks. destroyAd runs the base cleanup, then destroys and
 * clears the ad object.
 */
package com.velrilio.qumeng;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qumeng.advlib.api.AiClkAdManager;
import com.qumeng.advlib.core.AdRequestParam;
import com.qumeng.advlib.core.IMultiAdObject;
import com.qumeng.advlib.core.IMultiAdRequest;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

public class SplashAdAdapter extends WMCustomSplashAdapter {

    private static final String TAG = "qumeng.SplashAdAdapter";
    private IMultiAdObject adObject;
    private String placementId;
    private boolean isReady = false;

    @Override
    public Object getChannelObject() {
        return adObject;
    }

    @Override
    public void loadAd(Context context, Map<String, Object> customAdapterMap, Map<String, Object> mediationInfo) {
        try {
            placementId = (String) mediationInfo.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // A missing or empty placement id stops the load with internal code 141. A value that
            // is not a String throws on the cast above and is reported as code 142 by the catch
            // block.
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": 传入的渠道代码位等参数为空");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));

                return;
            }
            // The extra bundle is sent empty here, unlike the reward request.
            Bundle bundle = new Bundle();
            AdRequestParam adRequestParam = new AdRequestParam.Builder()
                    .adslotID(placementId)
                    .adType(6)
                    .extraBundle(bundle)
                    .adLoadListener(new AdRequestParam.ADLoadListener() {
                        @Override
                        public void onAdFailed(String errorMsg) {
                            LogFactory.getLogger().i(TAG, () -> " onSplashLoadFail:" + errorMsg);
                            callLoadFail(AdapterProxy.getAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), errorMsg));
                        }

                        @Override
                        public void onADLoaded(IMultiAdObject adObject) {
                            LogFactory.getLogger().i(TAG, () -> " onADLoaded");
                            // A null ad object fails the load with internal code 143, which is
                            // also appended to the message as the bare number.
                            if (adObject == null) {
                                TBError error = TBError.ERROR_ADN_LOAD.copy();
                                error.setInternalCode(143);
                                error.setMessage(error.getMessage() + ": 143");
                                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                                return;
                            }

                            SplashAdAdapter.this.adObject = adObject;
                            isReady = true;

                            // 1 = client-side bidding
                            if (getBiddingType() == 1) {
                                // An eCPM above zero becomes the bid price string, so 300 gives
                                // "300"; zero or below is sent as "0". The bid is reported before
                                // load success.
                                String price = SplashAdAdapter.this.adObject.getECPM() > 0 ?
                                        String.valueOf(SplashAdAdapter.this.adObject.getECPM()) : "0";
                                callLoadBiddingSuccess(new BidPrice(price));
                            }
                            callLoadSuccess();
                        }
                    })
                    .build();
            // When the manager returns no request object, the load ends with the generic load
            // error and a note, and no internal code is set.
            IMultiAdRequest multiAdRequest = AiClkAdManager.getInstance().createAdRequest();
            if (multiAdRequest != null) {
                multiAdRequest.invokeADV(adRequestParam);
            } else {
                callLoadFail(new WMAdapterError(TBError.ERROR_ADN_LOAD.getErrorCode(), TBError.ERROR_ADN_LOAD.getMessage() + ": multiAdRequest is null"));
            }
        } catch (Throwable e) {
            // Any throwable from the cast, the builder or invokeADV is reported as a load failure
            // with internal code 142 and the exception message.
            e.printStackTrace();
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": 调用三方 load 方法异常崩溃: " + e.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Both conditions are needed: the flag is set only by a successful load callback, and
        // destroyAd clears both.
        return isReady && adObject != null;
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
    public void showAd(ViewGroup adContainer, Map<String, Object> extra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            if (isReady()) {
                // Events arrive through this listener after the splash is placed in adContainer;
                // the adapter only relays them.
                adObject.showSplashView(adContainer, new IMultiAdObject.SplashEventListener() {

                    @Override
                    public void onObShow() { // 广告展示

                        callSplashAdShow();
                    }

                    @Override
                    public void onObClicked() { // 广告点击

                        callSplashAdClick();
                    }

                    @Override
                    public void onObTimeOver() { // 广告展示超时

                        // A timeout is treated as the end of the splash and reported as closed.
                        callSplashAdClosed();
                    }

                    @Override
                    public void onObSkip() {  // 广告被跳过

                        // A skip reports skipped and then closed, so listeners see a close for
                        // every skip as well as for every timeout.
                        callSplashAdSkipped();
                        callSplashAdClosed();
                    }
                });
            } else {
                // Showing before a load completes, or after destroyAd, reports a show error built
                // from the not-ready error.
                TBError error = TBError.ERROR_ADN_NOT_READY.copy();
                callSplashAdShowError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
            }
        } catch (Throwable e) {
            // A throw while showing becomes a show error carrying internal code 163 as its extra
            // code and the exception message as its internal message.
            e.printStackTrace();
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; " + "渠道展示崩溃异常");
            error.setInternalMsg(e.getMessage());
            callSplashAdShowError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        // The base cleanup runs first, then the ad object is destroyed and both the reference and
        // the flag are cleared.
        super.destroyAd();
        if (adObject != null) {
            adObject.destroy();
            adObject = null;
        }
        isReady = false;
    }


}
