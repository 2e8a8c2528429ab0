/*
 * Connects the leyou rewarded video SDK to the WM custom reward contract. load requests an ad for
 * the placementId through FusionAdNative. onRewardVideoAdLoad stores the ad and sets isReady,
 * while onError or a null ad report callLoadFail. showAd needs the stored ad and isReady; it
 * attaches this adapter as listener and shows the ad in the given activity. Show, click,
 * completion, close and reward events are then forwarded to the video callbacks, and bidding
 * outcomes go to LyBidCompat with the stored ad.
 */
package com.velrilio.ly;

import android.app.Activity;
import android.content.Context;

import com.leyou.sdk.ads.AdSdk;
import com.leyou.sdk.ads.api.RewardVideoAd;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.FusionAdNative;
import com.velrilio.ly.compat.LyBidCompat;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomRewardAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public class LyCustomerRewardAdapter extends WMCustomRewardAdapter implements RewardVideoAd.AdInteractionListener, FusionAdNative.RewardVideoAdLoadListener {


    /**
     * Set only by onRewardVideoAdLoad; cleared at load start, by destroyAd and after a show
     * attempt.
     */
    private boolean isReady = false;
    private RewardVideoAd mRewardVideoAd;

    private void load(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            isReady = false;
            if (context == null) {
                callLoadFail(new WMAdapterError(0, "context is null"));
                return;
            }
            // A null serverExtra throws here and the catch turns it into a code 0 load failure.
            String placementId = (String) serverExtra.get("placementId");

            FusionAdNative fusionAdNative = AdSdk.getAdManager().createAdNative(context);

            //绑定需要的参数
            AdCode adCode = new AdCode.Builder()
                    .setCodeId(placementId)
                    .build();
            // Unlike the interstitial request, this AdCode carries only the placement id.
            fusionAdNative.loadRewardVideoAd(adCode, this);
        } catch (Throwable th) {
            callLoadFail(new WMAdapterError(0, th.getMessage()));
        }
    }

    @Override
    public void destroyAd() {
        // Detaches the listener before dropping the ad so it sends no further events here.
        if (mRewardVideoAd != null) {
            mRewardVideoAd.setAdInteractionListener(null);
            mRewardVideoAd = null;
            isReady = false;
        }
    }

    @Override
    public boolean isReady() {
        //根据第三方sdk api，判断当前缓存广告是否可用
        return isReady && mRewardVideoAd != null && mRewardVideoAd.isValid();
    }


    @Override
    public void showAd(Activity activity, final HashMap<String, String> localExtra, final Map<String, Object> serverExtra) {
        //展示广告
        try {
            // Show failures use code 1 through callVideoAdPlayError.
            if (mRewardVideoAd != null && isReady) {

                // Returns before isReady is cleared, so the ad stays usable for another call with
                // an activity.
                if (activity == null) {
                    callVideoAdPlayError(new WMAdapterError(1, "activity is null"));
                    return;
                }
                mRewardVideoAd.setAdInteractionListener(this);

                mRewardVideoAd.showAd(activity);

            } else {
                callVideoAdPlayError(new WMAdapterError(1, "ad is no ready"));
            }
            // After a show or a not-ready error the flag is false, so the same ad is not shown
            // twice without a new successful load.
            isReady = false;
        } catch (Throwable th) {
            callVideoAdPlayError(new WMAdapterError(1, th.getMessage()));
        }
    }


    public void loadAd(Activity activity, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(activity, localExtra, serverExtra);
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        load(context, localExtra, serverExtra);
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        if (result == null) {
            return;
        }
        // Passes lossEcpm on a win and winEcpm on a loss.
        LyBidCompat.report(mRewardVideoAd, result.isWin, result.isWin ? result.lossEcpm : result.winEcpm);
    }

    /**
     * 竞价结果通知上层
     */
    public void notifyBiddingResult(boolean isWin, String price, Map<String,Object> localExtra) {
        LyBidCompat.report(mRewardVideoAd, isWin, price);
    }


    /**
     * **************  激励视频生命周期回调 *******************
     **/

    @Override
    public void onAdShow() {
        //广告开始播放
        callVideoAdShow();
    }

    @Override
    public void onAdClicked() {
        callVideoAdClick();
    }

    @Override
    public void onVideoComplete() {
        //广告视频播放完成
        callVideoAdPlayComplete();
    }

    @Override
    public void onAdClose() {
        //广告完全被关闭
        callVideoAdClosed();
    }

    /**
     * The data string is not read; each call grants the reward with true.
     */
    @Override
    public void onReward(String data) {
        //激励视频奖励
        callVideoAdReward(true);
    }

    @Override
    public void onError(int code, String message) {
        // Errors use the SDK's code and message and are reported as load failures.
        callLoadFail(new WMAdapterError(code, message));

    }

    @Override
    public void onRewardVideoAdLoad(RewardVideoAd rewardVideoAd) {

        if (rewardVideoAd == null) {
            callLoadFail(new WMAdapterError(0, "Ad is null"));
            return;
        }
        this.mRewardVideoAd = rewardVideoAd;
        isReady = true;
        // When getBiddingType() returns 1, the eCPM goes out as a bid price ahead of
        // callLoadSuccess.
        if (getBiddingType() == 1) {
            String price = String.valueOf(rewardVideoAd.getEcpm());
            callLoadBiddingSuccess(new BidPrice(price));
        }
        callLoadSuccess();
    }
}
