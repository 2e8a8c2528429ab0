/*
 * Connects the leyou splash SDK to the WM custom splash contract, with loading and showing as
 * separate steps. load converts the pixel sizes in localExtra to dp, builds an AdCode and asks
 * FusionAdNative for a splash ad. onSplashAdLoad stores the ad and sets isReady, while onError or
 * a null ad report callLoadFail. Each showAd overload goes through show, which needs the stored ad
 * and isReady, attaches this adapter as listener and places the ad in the given container. Click,
 * show and close events go to the splash callbacks, and bidding outcomes go to LyBidCompat.
 */
package com.velrilio.ly;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.leyou.sdk.ads.AdSdk;
import com.leyou.sdk.ads.api.SplashAd;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.FusionAdNative;
import com.velrilio.ly.compat.LyBidCompat;
import com.velrilio.ly.utils.UIUtil;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

public class LyCustomerSplashAdapter extends WMCustomSplashAdapter implements SplashAd.AdInteractionListener, FusionAdNative.SplashAdLoadListener {

    private String TAG = this.getClass().getSimpleName();
    /**
     * Set by onSplashAdLoad; cleared at load start, by destroyAd and after each show attempt.
     */
    private boolean isReady = false;
    private SplashAd mSplashAD;


    /**
     * Every loadAd overload ends here; a null context fails at once with code 0.
     */
    private void load(Context context, ViewGroup splashContainer, Map<String, Object> localExtra, Map<String, Object> serverExtra) {

        try {
            isReady = false;
            if (context == null) {
                callLoadFail(new WMAdapterError(0, "context is null"));
                return;
            }
            // A null serverExtra throws and the outer catch reports it as a code 0 load failure.
            String placementId = (String) serverExtra.get("placementId");

            FusionAdNative fusionAdNative = AdSdk.getAdManager().createAdNative(context);
            //绑定需要的参数
            //媒体传入的宽高为px，转换为dp作为模板广告view的宽高
            float expressWidth = 0;
            float expressHeight = 0;
            int widthPx = 0;
            int heightPx = 0;
            // A value that is not an Integer throws on the cast, and the empty catch keeps what
            // was parsed so far. Unlike the banner path there is no fallback, so a missing
            // dimension is sent as 0 px and 0 dp.
            try {
                Object oWidth = localExtra.get("ad_key_width");
                if (oWidth != null) {
                    int width = (int) oWidth;
                    if (width != 0) {
                        widthPx =  Integer.parseInt(String.valueOf(oWidth));
                        expressWidth = UIUtil.px2dip(context, widthPx);
                    }
                }
                Object oHeight = localExtra.get("ad_key_height");
                if (oHeight != null) {
                    int height = (int) oHeight;
                    if (height != 0) {
                        heightPx =  Integer.parseInt(String.valueOf(oHeight));
                        expressHeight = UIUtil.px2dip(context, heightPx);
                    }
                }
            } catch (Throwable th) {
            }
            AdCode adCode = new AdCode.Builder()
                    .setCodeId(placementId)         //必填 开发者自己平台申请的广告位ID
                    .setExpressViewAcceptedSize(expressWidth,expressHeight)
                    .setImgAcceptedSize(widthPx,heightPx)

                    .build();
            // The outcome arrives through onSplashAdLoad or onError.
            fusionAdNative.loadSplashAd(adCode, this);

        } catch (Throwable th) {
            callLoadFail(new WMAdapterError(0, th.getMessage()));
        }

    }

    @Override
    public void destroyAd() {
        // Detaches the listener before dropping the ad so it sends no further events here; does
        // nothing when no ad was loaded.
        if (mSplashAD != null) {
            mSplashAD.setAdInteractionListener(null);
            mSplashAD = null;
            isReady = false;
        }
    }

    @Override
    public boolean isReady() {
        //根据第三方sdk api，判断当前缓存是否可用
        return isReady && mSplashAD != null && mSplashAD.isValid();

    }

    /**
     * Show failures use code 1 through callSplashAdShowError.
     */
    private void show(ViewGroup container) {
        try {
            if (mSplashAD != null && isReady) {
                mSplashAD.setAdInteractionListener(this);
                mSplashAD.showAd(container);
            } else {
                callSplashAdShowError(new WMAdapterError(1, "ad is no ready"));
            }
            // Cleared after a show or a not-ready error, so each successful load allows one show;
            // an exception skips this line.
            isReady = false;
        } catch (Throwable th) {
            callSplashAdShowError(new WMAdapterError(1, th.getMessage()));
        }
    }


    @Override
    public void showAd(ViewGroup container, Map<String, Object> localExtra) {
        //直接展示广告
        show(container);
    }

    public void loadAd(Activity activity, ViewGroup container, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(activity, container, localExtra, serverExtra);
    }

    public void loadAd(Context context, ViewGroup container, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(context, container, localExtra, serverExtra);
    }

    //仅拉取开屏广告，不传容器
    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(context, null, localExtra, serverExtra);
    }

    /**
     * The activity is not read; only the container goes to show.
     */
    public void showAd(Activity activity, ViewGroup container, Map<String, Object> localExtra) {
        show(container);
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        if (result == null) {
            return;
        }
        // Passes lossEcpm when this adapter won and winEcpm when it lost.
        LyBidCompat.report(mSplashAD, result.isWin, result.isWin ? result.lossEcpm : result.winEcpm);
    }

    /**
     * 竞价结果通知上层
     */
    public void notifyBiddingResult(boolean isWin, String price, Map<String,Object> localExtra) {
        // Passes the price string through unchanged; localExtra is not read.
        LyBidCompat.report(mSplashAD, isWin, price);
    }


    /**
     * **************  开屏广告生命周期回调 *******************
     **/

    @Override
    public void onError(int code, String message) {
        // Load errors keep the SDK's code and message.
        callLoadFail(new WMAdapterError(code, message));

    }

    @Override
    public void onSplashAdLoad(SplashAd splashAd) {

        // A null ad counts as a load failure with code 0.
        if (splashAd == null) {
            callLoadFail(new WMAdapterError(0, "Ad is null"));
            return;
        }
        this.mSplashAD = splashAd;
        isReady = true;
        // When getBiddingType() returns 1, the eCPM is sent as a bid price before callLoadSuccess.
        if (getBiddingType() == 1) {
            String price = String.valueOf(splashAd.getEcpm());
            callLoadBiddingSuccess(new BidPrice(price));
        }
        callLoadSuccess();
    }

    @Override
    public void onAdClicked() {
        callSplashAdClick();
    }

    @Override
    public void onAdShow() {
        callSplashAdShow();
    }

    @Override
    public void onAdClose() {
        callSplashAdClosed();
    }

    @Override
    public void onAdExposure() {

    }
}
