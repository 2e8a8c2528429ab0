/*
 * initializeADN starts the network: it checks the app id, applies the privacy settings, lets hooks
 * see the builder, then builds and inits the SDK. Success or failure is reported through the base
 * class callbacks. notifyPrivacyStatusChange later reapplies the same privacy settings, using the
 * last controller kept in a field. The static helpers serve the ad adapters. castBiddingInfo turns
 * a bid result into the map that win or loss sends to a splash ad, and getLossReason maps the loss
 * reason to the network's codes.
 */
package com.velrilio.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.AdSettings;
import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.baidu.mobads.sdk.api.SplashAd;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.WMBidResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles network initialization, privacy settings and the bidding helpers shared by the adapters.
 */
public class AdapterProxy extends WMCustomAdapterProxy {

    private static final String TAG = "baidu.AdapterProxy";

    /**
     * Replaced only when the current config carries a controller, so an earlier controller
     * survives a config without one.
     */
    private WMCustomController controller;

    @Override
    public void initializeADN(Context context, Map<String, Object> extra) {
        try {
            // An appId that is not a String throws ClassCastException. That, like a null extra
            // map, ends in the catch below as an init crash.
            String appId = (String) extra.get("appId");
            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");
            // A missing appId fails init before any SDK call is made.
            if (TextUtils.isEmpty(appId)) {
                TBError error = TBError.ERROR_ADN_INIT.copy();
                error.setMessage(error.getMessage() + "; 渠道AppId为空");
                callInitFail(error.getErrorCode(), error.getMessage());
                return;
            }
            // The privacy settings are applied before build and init, so init runs under the
            // current consent.
            updatePrivacy();
            BDAdConfig.Builder builder = new BDAdConfig.Builder().setAppsid(appId);
            // Runs before build() so that hooks can still change the builder.
            callInitBefore(builder);
            builder.build(context).init();
            // The SDK's init is synchronous: success is reported once it returns without throwing.
            callInitSuccess();
        } catch (Throwable throwable) {
            // Any throwable, including one from the SDK's own init, becomes ERROR_ADN_INIT with
            // the throwable's message kept as the internal message. Every init failure therefore
            // reports through callInitFail.
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_INIT.copy();
            error.setMessage(error.getMessage() + "; 渠道初始化崩溃异常");
            error.setInternalMsg(throwable.getMessage());
            callInitFail(error.getErrorCode(), error.getMessage());
        }
    }

    @Override
    public String getNetworkSdkVersion() {
        return AdSettings.getSDKVersion();
    }

    @Override
    public void notifyPrivacyStatusChange() {
        try {
            updatePrivacy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Personalized ads follow the shared switch. Device ID, location and app list follow the
     * controller while there is one; location and app list are also refused while personalized
     * ads are off. Without a controller those three keep the SDK's current values.
     */
    private void updatePrivacy() {
        final boolean personalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
        LogFactory.getDebugger().d(TAG, () -> "setSupportPersonalized: " + personalized);
        // The limit flag is the inverse of the switch: personalization on means no limit.
        MobadsPermissionSettings.setLimitPersonalAds(!personalized);
        WMAdConfig config = WindMillAd.sharedAds().getAdConfig();
        if (config != null && config.getCustomController() != null) {
            controller = config.getCustomController();
        }
        if (controller != null) {
            MobadsPermissionSettings.setPermissionReadDeviceID(controller.isCanUsePhoneState());
            // For example, with personalization off, location and app list are refused even when
            // the controller allows them. Device ID follows the controller alone.
            MobadsPermissionSettings.setPermissionLocation(personalized && controller.isCanUseLocation());
            MobadsPermissionSettings.setPermissionAppList(personalized && controller.isCanUseAppList());
        }
    }

    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    @Override
    public int getAdapterSdkVersion() {
        return 50000;
    }

    /**
     * Builds the auction notice for a Baidu ad. A win carries "ecpm", the price to pay: the highest
     * losing price, or the win price when there is no positive losing price at or below it. A loss
     * carries "ecpm" (the winner's price), "reason" (see {@link #getLossReason}) and "adn" (the
     * winning bid's type).
     */
    protected static LinkedHashMap<String, Object> castBiddingInfo(WMBidResult bidResult) {
        LinkedHashMap<String, Object> biddingInfo = new LinkedHashMap<>();
        if (bidResult.isWin) {
            double winPrice = NumberUtils.parseDouble(bidResult.winEcpm);
            double lossPrice = NumberUtils.parseDouble(bidResult.lossEcpm);
            // For example, win "15" and loss "12" give "12"; win "15" and loss "18" give "15".
            boolean secondPrice = lossPrice > 0 && lossPrice <= winPrice;
            biddingInfo.put("ecpm", secondPrice ? bidResult.lossEcpm : bidResult.winEcpm);
        } else {
            // On a loss, the winner's price string is passed through as given, without parsing.
            biddingInfo.put("ecpm", bidResult.winEcpm);
            biddingInfo.put("reason", getLossReason(bidResult.loseReason));
            biddingInfo.put("adn", WMBidResult.getBidType(21, bidResult.bidType));
        }
        return biddingInfo;
    }

    /**
     * 将竞败原因转换为百度的reason值
     * 203	 竞价失败（出价低于其他广告）
     * 100	 低于底价
     * 101	 超时
     * 102	 无填充
     * 202	 缓存过期
     * 900	 其他（含未知原因）
     */
    protected static String getLossReason(WMBidResult.LoseReason reason) {
        // A null reason maps to "900", the same code as any reason not listed below.
        if (reason == null) {
            return "900";
        }
        switch (reason) {
            case BID_FAIL:
                return "203";
            case LOW_FLOOR_PRICE:
                return "100";
            case TIMEOUT:
                return "101";
            case NO_FILL:
                return "102";
            case CACHE_EXPIRED:
                return "202";
            default:
                return "900";
        }
    }

    /**
     * Sends a win to the ad. Failures are only logged, so nothing is thrown back into the adapter.
     */
    protected static void win(SplashAd ad, String ecpm, LinkedHashMap<String, Object> biddingInfo) {
        try {
            // A null ad is skipped without any log.
            if (ad != null) {
                ad.biddingSuccess(ecpm, biddingInfo);
            }
        } catch (Throwable e) {
            LogFactory.getLogger().e(TAG, () -> "win notify fail: " + e);
        }
    }

    /**
     * Sends a loss to the ad. Failures are only logged, so nothing is thrown back into the adapter.
     */
    protected static void loss(SplashAd ad, String reason, LinkedHashMap<String, Object> biddingInfo) {
        try {
            if (ad != null) {
                ad.biddingFail(reason, biddingInfo);
            }
        } catch (Throwable e) {
            LogFactory.getLogger().e(TAG, () -> "loss notify fail: " + e);
        }
    }
}
