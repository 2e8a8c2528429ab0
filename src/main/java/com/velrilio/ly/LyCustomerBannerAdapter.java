/*
 * Adapts the leyou banner SDK to the WM custom banner contract. loadAd builds an AdCode with a
 * size in dp and px and asks a FusionAdNative to load it. The SDK answers through onBannerAdLoad
 * or onError, and these report to the base class with callLoadSuccess or callLoadFail. A
 * successful load stores the BannerAd and sets isReady; getBannerView and isReady both need these
 * before the ad is handed out. The pixel size chosen at load stays in fields so getBannerView can
 * size the returned view, and show, click and close events are forwarded as the matching banner
 * callbacks.
 */
package com.velrilio.ly;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.leyou.sdk.ads.AdSdk;
import com.leyou.sdk.ads.api.BannerAd;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.FusionAdNative;
import com.velrilio.ly.compat.LyBidCompat;
import com.velrilio.ly.utils.UIUtil;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

public class LyCustomerBannerAdapter extends WMCustomBannerAdapter implements BannerAd.AdInteractionListener, FusionAdNative.BannerAdLoadListener {

    /**
     * Set only by a successful onBannerAdLoad. It is cleared at the start of each load, by
     * destroyAd and when getBannerView cannot hand out a view.
     */
    private boolean isReady = false;
    /**
     * Pixel size computed by the last load call; applyAdViewSize uses it only when both values are
     * above zero.
     */
    private int mAdWidthPx;
    private int mAdHeightPx;

    private BannerAd mBannerAd;


    /**
     * 制定广告view的尺寸
     */
    private void applyAdViewSize(View bannerView) {
        // A view whose existing layout params already have a positive width and height is left as
        // is. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so such params are
        // replaced with the fixed pixel size from the last load, and a view with no params gets
        // new ones.
        if (bannerView != null) {
            if (mAdWidthPx > 0 && mAdHeightPx > 0) {
                ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(mAdWidthPx, mAdHeightPx);
                } else {
                    if (layoutParams.width <= 0 || layoutParams.height <= 0) {
                        layoutParams.width = mAdWidthPx;
                        layoutParams.height = mAdHeightPx;
                    } else {
                        return;
                    }
                }
                bannerView.setLayoutParams(layoutParams);
            }
        }
    }

    private void load(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {

        try {
            // Cleared first so a banner from an earlier load is not reported as ready while this
            // request is pending.
            isReady = false;
            if (context == null) {
                callLoadFail(new WMAdapterError(0, "context is null"));
                return;
            }
            // serverExtra must be non-null; a null map throws here and the outer catch reports it
            // as a load failure with code 0.
            String placementId = (String) serverExtra.get("placementId");

            FusionAdNative fusionAdNative = AdSdk.getAdManager().createAdNative(context);
            //获取转换后的广告view的宽高，媒体未传默认取屏幕宽度和默认高度
            float expressWidth = 0;
            float expressHeight = 0;
            int widthPx = 0;
            int heightPx = 0;
            // Sizes from localExtra are treated as dp and converted to px. The casts to int throw
            // if a value is not an Integer; the empty catch then keeps whatever was parsed so far,
            // and the fallbacks below fill in any dimension still at zero.
            try {
                Object oWidth = localExtra.get("ad_key_width");
                if (oWidth != null) {
                    int width = (int) oWidth;
                    if (width != 0) {
                        expressWidth = Integer.parseInt(String.valueOf(oWidth));
                        widthPx = UIUtil.dp2px(context, expressWidth);
                    }
                }
                Object oHeight = localExtra.get("ad_key_height");
                if (oHeight != null) {
                    int height = (int) oHeight;
                    if (height != 0) {
                        expressHeight = Integer.parseInt(String.valueOf(oHeight));
                        heightPx = UIUtil.dp2px(context, expressHeight);
                    }
                }
            } catch (Throwable th) {
            }
            if (expressWidth <= 0) {
                expressWidth = UIUtil.getScreenWidthDp(context);
                widthPx = UIUtil.dp2px(context, expressWidth);
            }
            // Without a height the banner keeps a 320 by 50 ratio: for a 360 dp width, 50 * (360 /
            // 320) gives 56.25 dp.
            if (expressHeight <= 0) {
                expressHeight = 50 * (expressWidth / 320);
                heightPx = UIUtil.dp2px(context, expressHeight);
            }
            AdCode adCode = new AdCode.Builder()
                    .setCodeId(placementId) //广告位id
                    .setExpressViewAcceptedSize(expressWidth, expressHeight) //期望模板广告view的大小，单位dp
                    .setImgAcceptedSize(widthPx, heightPx)
                    .build();
            // Stored before the request is sent so getBannerView later sizes the view with the
            // same pixels given to setImgAcceptedSize.
            mAdWidthPx = widthPx;
            mAdHeightPx = heightPx;
            // The result arrives later through onBannerAdLoad or onError on this adapter.
            fusionAdNative.loadBannerAd(adCode, this);

        } catch (Throwable th) {
            callLoadFail(new WMAdapterError(0, th.getMessage()));
        }
    }



    @Override
    public void destroyAd() {
        // Detaches this adapter as listener so the released ad sends no more events here; does
        // nothing when no ad was loaded.
        if (mBannerAd != null) {
            mBannerAd.setAdInteractionListener(null);
            mBannerAd = null;
            isReady = false;
        }
    }

    @Override
    public View getBannerView() {
        try {
            // Interaction events reach this adapter only after this line attaches it as listener.
            if (mBannerAd != null && isReady) {
                mBannerAd.setAdInteractionListener(this);
                //获取广告view
                View adView = mBannerAd.getAdView();
                applyAdViewSize(adView);
                return adView;
            } else {
                callBannerAdShowError(new WMAdapterError(1, "ad is no ready"));
            }
        } catch (Throwable th) {
            callBannerAdShowError(new WMAdapterError(1, th.getMessage()));
        }
        // Reached only on failure; a successful return above leaves isReady set, so the view can
        // be requested again.
        isReady = false;
        return null;
    }

    @Override
    public boolean isReady() {
        //根据第三方sdk api，判断当前缓存广告是否可用
        return isReady && mBannerAd != null && mBannerAd.isValid();
    }


    public void loadAd(Activity activity, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(activity, localExtra, serverExtra);
    }

    @Override
    public void loadAd(Context context, final Map<String, Object> localExtra, final Map<String, Object> serverExtra) {
        load(context, localExtra, serverExtra);
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        if (result == null) {
            return;
        }
        // Reports the opposing price: lossEcpm when this adapter won, winEcpm when it lost.
        // mBannerAd is still null if no ad has loaded.
        LyBidCompat.report(mBannerAd, result.isWin, result.isWin ? result.lossEcpm : result.winEcpm);
    }

    /**
     * 竞价结果通知上层
     */
    public void notifyBiddingResult(boolean isWin, String price, Map<String,Object> localExtra) {
        // Passes the price string through unchanged; localExtra is not read.
        LyBidCompat.report(mBannerAd, isWin, price);
    }

    /**
     * **************  横幅广告生命周期回调 *******************
     **/

    @Override
    public void onError(int code, String message) {
        // Load errors from the SDK keep the SDK's own code and message.
        callLoadFail(new WMAdapterError(code, message));
    }

    @Override
    public void onBannerAdLoad(BannerAd bannerAd) {
        // A null ad counts as a load failure with code 0, the same code used for local load
        // errors.
        if (bannerAd == null) {
            callLoadFail(new WMAdapterError(0, "Ad is null"));
            return;
        }
        this.mBannerAd = bannerAd;
        isReady = true;
        // When getBiddingType() returns 1, the ad's eCPM is reported as a bid price before
        // callLoadSuccess.
        if (getBiddingType() == 1) {
            String price = String.valueOf(bannerAd.getEcpm());
            callLoadBiddingSuccess(new BidPrice(price));
        }
        callLoadSuccess();
    }

    @Override
    public void onAdClicked() {
        //广告被点击
        callBannerAdClick();
    }

    @Override
    public void onAdShow() {
        //广告展示
        callBannerAdShow();
    }


    @Override
    public void onAdClose() {
        //广告关闭
        callBannerAdClosed();
    }
}
