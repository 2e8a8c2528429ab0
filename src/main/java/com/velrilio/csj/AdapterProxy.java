/*
 * Initializes the Chuanshanjia (TTAdSdk) ad SDK for the mediation framework and supplies static
 * helpers that the channel's adapters use for bidding. initializeADN reads appId and useMediation
 * and builds a TTAdConfig. The config's age group, personalization data and TTCustomController
 * answer privacy questions from the WindMillAd settings and the app's WMCustomController. It then
 * starts the SDK, or reports success at once if the SDK is already ready. The built config is kept
 * so notifyPrivacyStatusChange can later rewrite its personalization data. The static helpers turn
 * bid results, loss reasons and channel ids into the SDK's values, and fetch bidding tokens and
 * request ids.
 */
package com.velrilio.csj;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTLocation;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.WMBidResult;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chuanshanjia AdnAdapter
 */
public class AdapterProxy extends WMCustomAdapterProxy {
    private static final String TAG = "csj.AdapterProxy";
    /**
     * Taken from the global ad config during initializeADN; the privacy callbacks read it when the
     * SDK asks, falling back to SDK defaults while it is null.
     */
    private WMCustomController controller;
    /**
     * Set only once initializeADN has built the config; notifyPrivacyStatusChange does nothing
     * while it is null.
     */
    private TTAdConfig ttAdConfig;


    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    @Override
    public int getAdapterSdkVersion() {
        return 50000;
    }

    @Override
    public void initializeADN(Context context, Map<String, Object> configs) {
        try {
            String appID = (String) configs.get("appId");
            boolean useMediation = false;
            // A missing flag leaves mediation off; a non-Boolean value throws and ends in the
            // outer catch as an init failure.
            if (configs.get("useMediation") != null) {
                useMediation = (boolean) configs.get("useMediation");
            }
            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");
            // An empty appId ends init through callInitFail before any SDK call.
            if (TextUtils.isEmpty(appID)) {
                TBError loadError = TBError.ERROR_ADN_INIT.copy();
                loadError.setMessage(loadError.getMessage() + "; 渠道AppId为空");
                callInitFail(loadError.getErrorCode(), loadError.getMessage());
                return;
            }
            String appName;
            // If the application label cannot be read, "unknown" is used instead, so init goes on.
            try {
                PackageManager packageManager = context.getPackageManager();

                appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0));
            } catch (Throwable e) {
                appName = "unknown";
            }
            // Starts at personal_ads_type 0 and switches to 1 only when personalized advertising
            // is on; notifyPrivacyStatusChange rebuilds the same two strings.
            String setSupportPersonalized = "[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]";
            LogFactory.getDebugger().d(TAG, () -> "setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
            if (WindMillAd.sharedAds().isPersonalizedAdvertisingOn()) {
                setSupportPersonalized = "[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]";
            }
            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            if (adConfig != null && adConfig.getCustomController() != null) {
                controller = adConfig.getCustomController();
            }
            TTAdConfig.Builder builder = new TTAdConfig.Builder();
            int age = WindMillAd.sharedAds().getUserAge();
            boolean isAdult = WindMillAd.sharedAds().isAdult();
            LogFactory.getDebugger().d(TAG, () -> "adult: " + isAdult + "; userAge: " + age);
            // The adult flag or an age of 18 or more gives group 0, ages 15 to 17 give 1, and
            // anything lower gives 2; for example age 16 without the adult flag gives 1, and age 0
            // gives 2.
            if (isAdult) {
                builder.setAgeGroup(0);
            } else if (age >= 18) {
                builder.setAgeGroup(0);
            } else if (age >= 15) {
                builder.setAgeGroup(1);

            } else {
                builder.setAgeGroup(2);
            }
            builder
                    .titleBarTheme(1)
                    .data(setSupportPersonalized)
                    .allowShowNotify(true)
                    .directDownloadNetworkType(4, 6, 5, 3, 2, 1);
            builder
                    .appId(appID)
                    .appName(appName)
                    .supportMultiProcess(WindMillAd.sharedAds().isSupportMultiProcess())
                    .customController(new TTCustomController() {
                        @Override
                        public boolean isCanUseLocation() {
                            // With personalization off, location use is refused outright;
                            // otherwise the app controller decides, and the SDK default decides
                            // when no controller is set.
                            boolean isSupport = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseLocation setSupportPersonalized: " + isSupport);
                            if (!isSupport) {
                                return false;
                            }
                            if (controller != null) {
                                return controller.isCanUseLocation();
                            }
                            return super.isCanUseLocation();
                        }

                        @Override
                        public LocationProvider getTTLocation() {
                            // Coordinates come from the app controller only when personalization
                            // is on and the controller returns a location; every other case uses
                            // the SDK's default provider.
                            boolean isSupport = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "getTTLocation setSupportPersonalized: " + isSupport);
                            if (!isSupport) {
                                return super.getTTLocation();
                            }
                            if (controller != null && controller.getLocation() != null) {
                                return new TTLocation(controller.getLocation().getLatitude(), controller.getLocation().getLongitude());
                            }
                            return super.getTTLocation();
                        }

                        @Override
                        public boolean alist() {
                            // App-list access follows the same gate as location: refused when
                            // personalization is off, otherwise decided by the controller,
                            // otherwise by the default.
                            boolean isSupport = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseAppList setSupportPersonalized: " + isSupport);
                            if (!isSupport) {
                                return false;
                            }
                            if (controller != null) {
                                return controller.isCanUseAppList();
                            }
                            return super.alist();
                        }

                        // Phone state and Wi-Fi state are refused here whatever the controller
                        // says.
                        @Override
                        public boolean isCanUsePhoneState() {
                            return false;
                        }

                        @Override
                        public boolean isCanUseWifiState() {
                            return false;
                        }

                        // The remaining device-id and permission queries defer to the app
                        // controller when one is set, and to the SDK defaults otherwise, without
                        // the personalization gate.
                        @Override
                        public boolean isCanUseWriteExternal() {
                            if (controller != null) {
                                return controller.isCanUseWriteExternal();
                            }
                            return super.isCanUseWriteExternal();
                        }

                        @Override
                        public String getDevOaid() {
                            if (controller != null) {
                                return controller.getDevOaid();
                            }
                            return super.getDevOaid();
                        }

                        @Override
                        public boolean isCanUseAndroidId() {
                            if (controller != null) {
                                return controller.isCanUseAndroidId();
                            }
                            return super.isCanUseAndroidId();
                        }

                        @Override
                        public String getAndroidId() {
                            if (controller != null) {
                                return controller.getAndroidId();
                            }
                            return super.getAndroidId();
                        }

                        @Override
                        public boolean isCanUsePermissionRecordAudio() {
                            if (controller != null) {
                                return controller.isCanUsePermissionRecordAudio();
                            }
                            return super.isCanUsePermissionRecordAudio();
                        }

                        @Override
                        public IMediationPrivacyConfig getMediationPrivacyConfig() {
                            return new MediationPrivacyConfig() {
                                @Override
                                public boolean isCanUseOaid() {
                                    if (controller != null) {
                                        return controller.isCanUseOaid();
                                    }
                                    return super.isCanUseOaid();
                                }

                                @Override
                                public boolean isProgrammaticRecommend() {
                                    // 用户可关闭个性化推荐
                                    if (WindMillAd.sharedAds().isProgrammaticRecommendSet()) {
                                        LogFactory.getDebugger().d(TAG, () -> "isProgrammaticRecommend: " + WindMillAd.sharedAds().isProgrammaticRecommendOn());
                                        return WindMillAd.sharedAds().isProgrammaticRecommendOn();
                                    }
                                    return super.isProgrammaticRecommend();
                                }
                            };
                        }

                    });
            // Called through reflection; if the builder has no useMediation(boolean) method, init
            // goes on and only an error is logged.
            try {
                Method method = builder.getClass().getMethod("useMediation", boolean.class);
                method.invoke(builder, useMediation);
            } catch (Throwable ignored) {
                LogFactory.getLogger().e(TAG, () -> "not support useMediation method");
            }
            // Gives the framework a chance to adjust the builder before it is frozen into
            // ttAdConfig.
            callInitBefore(builder);
            ttAdConfig = builder.build();
            // If the SDK is already ready, success is reported without calling init or start;
            // otherwise init runs, then start, and the outcome arrives through the callback.
            if (TTAdSdk.isSdkReady()) {
                callInitSuccess();
            } else {
                TTAdSdk.init(context, ttAdConfig);
                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        LogFactory.getLogger().i(TAG, () -> "success");
                        callInitSuccess();
                    }

                    @Override
                    public void fail(int code, String message) {
                        LogFactory.getLogger().i(TAG, () -> "fail: " + code + ":" + message);
                        TBError loadError = TBError.ERROR_ADN_INIT.copy();
                        // The SDK's numeric code and message are appended to the generic init
                        // error text.
                        loadError.setMessage(new StringBuilder(loadError.getMessage())
                                .append(String.format("; 渠道初始化报错: %d; %s", code, message)).toString());
                        callInitFail(loadError.getErrorCode(), loadError.getMessage());
                    }
                });
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            TBError loadError = TBError.ERROR_ADN_INIT.copy();
            loadError.setMessage(loadError.getMessage() + "; 渠道初始化崩溃异常");
            loadError.setInternalMsg(throwable.getMessage());
            callInitFail(loadError.getErrorCode(), loadError.getMessage());
        }
    }

    @Override
    public String getNetworkSdkVersion() {
        return TTAdSdk.getAdManager().getSDKVersion();
    }

    @Override
    public void notifyPrivacyStatusChange() {
        try {
            // Once a config exists, only its personal_ads_type data is rewritten, and the SDK is
            // handed the updated config.
            if (ttAdConfig != null) {
                LogFactory.getDebugger().d(TAG, () -> "notifyPrivacyStatusChange setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
                String setSupportPersonalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn() ? "[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]" : "[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]";
                ttAdConfig.setData(setSupportPersonalized);
                TTAdSdk.updateAdConfig(ttAdConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFactory.getLogger().e(TAG, () -> "notifyPrivacyStatusChange error: " + e.getMessage());
        }
    }

    /**
     * Extracts the digits after "reason:" and any spaces; for "bid lost reason: 5" it returns "5",
     * while a null, empty or non-matching message gives an empty string.
     */
    protected static String getReason(String errorMessage) {
        try {
            if (!TextUtils.isEmpty(errorMessage)) {
                Pattern p = Pattern.compile("reason:[\\ ]*(\\d+)");
                Matcher m = p.matcher(errorMessage);
                if (m.find()) {
                    return m.group(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 将竞败原因转换为穿山甲的reason值
     * 1	 其他
     * 2	 超时
     * 100	 低于底价
     * 102	 竞价失败
     * 201	 缓存过期
     *
     * @param reason 竞败原因
     * @return 穿山甲reason值，未知时为null
     */
    protected static String getTTReason(WMBidResult.LoseReason reason) {
        if (reason == null) {
            return null;
        }
        // Any reason not listed falls through to null, the same as a null reason.
        switch (reason) {
            case OTHER:
                return "1";
            case LOW_FLOOR_PRICE:
                return "100";
            case TIMEOUT:
                return "2";
            case BID_FAIL:
                return "102";
            case CACHE_EXPIRED:
                return "201";
        }
        return null;
    }

    /**
     * 发送竞价结果给三方广告源（胜利或失败）
     *
     * @param bidResultCallback 回调接口
     */
    public static void notifyBiddingResult(WMBidResult bidResult, BidResultCallback bidResultCallback) {
        if (bidResult != null && bidResultCallback != null) {
            if (bidResult.isWin) {
                // On a win, lossEcpm must parse as a number; the parsed value is sent as the price
                // to report.
                double auctionBidToWin = Double.parseDouble(bidResult.lossEcpm);
                bidResultCallback.win(auctionBidToWin);
                LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: win " + bidResult.isWin + " auctionBidToWin: " + bidResult.lossEcpm);
            } else {
                // On a loss the price is optional: a null winEcpm sends a null price. The reason
                // and the winning bidder are mapped to the SDK's codes and may also be null.
                Double auctionPrice = null;
                if (bidResult.winEcpm != null) {
                    auctionPrice = Double.parseDouble(bidResult.winEcpm);
                }
                String lossReason = getTTReason(bidResult.loseReason);
                String winBidder = getTTChannel(bidResult.adn);
                Double finalAuctionPrice = auctionPrice;
                LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: loss auctionPrice " + finalAuctionPrice + " lossReason: " + lossReason + " winBidder " + winBidder);
                bidResultCallback.loss(auctionPrice, lossReason, winBidder);
            }
        }
    }

    /**
     * Maps the platform's numeric channel id to the bidder name sent with a loss; for example 21
     * gives "bqt", and any id not listed gives null.
     */
    protected static String getTTChannel(int adn) {
        switch (adn) {
            case 5:
                return "applovin";
            case 7:
                return "is";
            case 19:
                return "kuai";
            case 21:
                return "bqt";
            case 11:
                return "admob";
            case 12:
                return "tapjoy";
            case 15:
                return "fan";
            case 16:
                return "ylh";
        }

        return null;
    }

    /**
     * Copies only request_id into a new map, and returns null for a null input, a missing id or an
     * error during lookup.
     */
    protected static Map<String, Object> getRequestId(Map<String, Object> mediaExtraInfo) {
        try {
            if (mediaExtraInfo != null) {
                Object requestId = mediaExtraInfo.get("request_id");
                if (requestId != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("request_id", requestId);
                    return map;
                }
            }
        } catch (Exception ignored) {

        }

        return null;
    }

    /**
     * 获取穿山甲竞价token
     *
     * @return 含token的信息，获取不到时为null
     */
    protected static Map<String, String> getBiddingToken(Context context, Map<String, Object> biddingConfig, Map<String, Object> serverParams) {
        try {
            // A non-String placementId throws ClassCastException here; the outer catch handles it
            // and the method returns null.
            String slotId = (String) serverParams.get("placementId");
            String userId = "";
            // Defaults are an empty user id and ad type 7; if adtype is missing or not an Integer,
            // the inner catch keeps 7 but keeps any user id already read.
            int adtype = 7;
            if (biddingConfig != null) {
                try {
                    Object userIdObject = biddingConfig.get("TB_UserId");
                    if (userIdObject != null) {
                        userId = (String) userIdObject;
                    }
                    adtype = (int) biddingConfig.get("adtype");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                    .setCodeId(slotId)
                    .setSupportDeepLink(true)
                    .setUserID(userId);
            // A null or empty token makes the method return null instead of a map, so callers must
            // handle null.
            String token = TTAdSdk.getAdManager().getBiddingToken(adSlotBuilder.build(), true, adtype);
            if (!TextUtils.isEmpty(token)) {
                Map<String, String> map = new HashMap<>();
                map.put("token", token);
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
