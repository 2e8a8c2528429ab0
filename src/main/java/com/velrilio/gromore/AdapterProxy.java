/*
 * Connects the host mediation SDK's custom-adapter hooks to the TT ad SDK. initializeADN reads the
 * app id from extras and builds a TTAdConfig. The privacy callbacks in that config check the
 * host's personalization flag and an optional custom controller each time they are called. It then
 * starts the SDK and reports the outcome through callInitSuccess or callInitFail. The built config
 * is kept so that notifyPrivacyStatusChange can rewrite its personal_ads_type data and push it
 * back. The static helpers convert bid-loss reasons, network ids, error messages, request ids and
 * eCPM into the forms that format adapters such as BannerAdAdapter pass to the TT SDK or the host.
 */
package com.velrilio.gromore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTLocation;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterProxy extends WMCustomAdapterProxy {
    private static final String TAG = "gromore.AdapterProxy";
    /**
     * Copied from the host ad config during init and read later by the anonymous
     * TTCustomController. It stays null when the host has no custom controller, so every callback
     * then falls back to the TT default from super.
     */
    private WMCustomController controller;
    /**
     * Assigned only after builder.build() in initializeADN. While it is null,
     * notifyPrivacyStatusChange does nothing.
     */
    private TTAdConfig ttAdConfig;

    @Override
    public void initializeADN(Context context, Map<String, Object> extras) {
        try {
            // 　获取初始化的相关参数
            String appId = (String) extras.get("appId");
            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");
            // A missing or empty app id fails init right away, before the TT SDK is touched at
            // all.
            if (TextUtils.isEmpty(appId)) {
                TBError error = TBError.ERROR_ADN_INIT.copy();
                error.setMessage(error.getMessage() + "; " + "渠道AppId为空");
                callInitFail(error.getErrorCode(), error.getMessage());
                return;
            }
            String appName;
            // Any failure while reading the label falls back to "unknown" rather than failing
            // init. This includes a label that is a CharSequence but not a String, which makes the
            // cast throw.
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                appName = (String) packageManager.getApplicationLabel(applicationInfo);
            } catch (Throwable throwable) {
                appName = "unknown";
            }
            int titleBarTheme = 1;

            // personal_ads_type is "0" by default and becomes "1" only when host personalization
            // is on. notifyPrivacyStatusChange builds the same JSON again, so the two must stay in
            // step.
            String adData = "[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]";
            LogFactory.getDebugger().d(TAG, () -> "setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
            if (WindMillAd.sharedAds().isPersonalizedAdvertisingOn()) {
                adData = "[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]";
            }
            WMAdConfig wmAdConfig = WindMillAd.sharedAds().getAdConfig();
            if (wmAdConfig != null && wmAdConfig.getCustomController() != null) {
                this.controller = wmAdConfig.getCustomController();
            }
            TTAdConfig.Builder builder = new TTAdConfig.Builder();
            final int age = WindMillAd.sharedAds().getUserAge();
            final boolean isAdult = WindMillAd.sharedAds().isAdult();
            LogFactory.getDebugger().d(TAG, () -> "adult: " + isAdult + "; userAge: " + age);
            // 年龄分组：0 成人，1 青少年，2 儿童
            if (isAdult) {
                builder.setAgeGroup(0);
            } else {
                // Used only when the adult flag is false. Age 18 or over gives group 0, 15 to 17
                // gives 1, and anything lower gives 2. For example, age 16 gives 1, and 14 or 0
                // gives 2.
                if (age >= 18) {
                    builder.setAgeGroup(0);
                } else if (age >= 15) {
                    builder.setAgeGroup(1);
                } else {
                    builder.setAgeGroup(2);
                }
            }
            builder.titleBarTheme(titleBarTheme)
                    .data(adData)
                    // 配置是否允许sdk 弹出 ”在wifi下，是否下载广告“弹窗
                    .allowShowNotify(true)
                    // 配置在什么网络情况下开启直接下载
                    .directDownloadNetworkType(4, 6, 5, 3, 2, 1);
            builder.appId(appId).appName(appName)
                    // 配置是否是否支持多进程
                    .supportMultiProcess(WindMillAd.sharedAds().isSupportMultiProcess())
                    //设置自定义controller
                    .customController(new TTCustomController() {

                        // Each privacy callback reads the personalization flag afresh on every
                        // call instead of using the value seen at build time. Later changes to the
                        // flag therefore affect the answers given after init.
                        @Override
                        public boolean isCanUseLocation() {
                            boolean supportPersonalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseLocation setSupportPersonalized: " + supportPersonalized);
                            // Personalization off vetoes location use, whatever the controller
                            // says.
                            if (!supportPersonalized) {
                                return false;
                            }
                            if (controller != null) {
                                return controller.isCanUseLocation();
                            }
                            return super.isCanUseLocation();
                        }

                        @Override
                        public LocationProvider getTTLocation() {
                            boolean supportPersonalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "getTTLocation setSupportPersonalized: " + supportPersonalized);
                            // When personalization is off, the controller's location is ignored
                            // and the TT default is returned instead.
                            if (!supportPersonalized) {
                                return super.getTTLocation();
                            }
                            if (controller != null && controller.getLocation() != null) {
                                return new TTLocation(controller.getLocation().getLatitude(), controller.getLocation().getLongitude());
                            }
                            return super.getTTLocation();
                        }

                        @Override
                        public boolean alist() {
                            boolean supportPersonalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                            LogFactory.getDebugger().d(TAG, () -> "isCanUseAppList setSupportPersonalized: " + supportPersonalized);
                            if (!supportPersonalized) {
                                return false;
                            }
                            if (controller != null) {
                                return controller.isCanUseAppList();
                            }
                            return super.alist();
                        }

                        // Fixed at false, so neither the controller nor the personalization flag
                        // can enable phone-state or Wi-Fi-state access.
                        @Override
                        public boolean isCanUsePhoneState() {
                            // 　不允许获取设备信息
                            return false;
                        }

                        @Override
                        public boolean isCanUseWifiState() {
                            // 不允许获取连接网络状态
                            return false;
                        }

                        @Override
                        public boolean isCanUseWriteExternal() {
                            // From here on the callbacks ignore the personalization flag. They
                            // hand off straight to the controller when one exists, otherwise to
                            // the TT default.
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
                            // A new MediationPrivacyConfig is returned on each call. Its answers
                            // therefore also reflect the host state at the moment of each query.
                            return new MediationPrivacyConfig() {
                                @Override
                                public boolean isLimitPersonalAds() {
                                    // 是否屏蔽个性化广告
                                    return !WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                                }

                                @Override
                                public boolean isCanUseOaid() {
                                    // 是否允许SDK使用 oaid
                                    if (controller != null) {
                                        return controller.isCanUseOaid();
                                    }
                                    return super.isCanUseOaid();
                                }

                                @Override
                                public boolean isProgrammaticRecommend() {
                                    // 是否允许SDK程序化推荐，未设置时使用默认值
                                    if (WindMillAd.sharedAds().isProgrammaticRecommendSet()) {
                                        LogFactory.getDebugger().d(TAG, () -> "isProgrammaticRecommend: " + WindMillAd.sharedAds().isProgrammaticRecommendOn());
                                        return WindMillAd.sharedAds().isProgrammaticRecommendOn();
                                    }
                                    return super.isProgrammaticRecommend();
                                }
                            };
                        }
                    });
            // Wrapped on its own so that a throw from useMediation is only printed, and the config
            // is still built and the SDK still started.
            try {
                builder.useMediation(true);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // Must come before build(), so that any changes callInitBefore makes to the builder
            // end up in the config.
            callInitBefore(builder);
            ttAdConfig = builder.build();
            // If the SDK is already ready, success is reported at once. The freshly built config
            // is stored but not passed to init.
            if (TTAdSdk.isSdkReady()) {
                callInitSuccess();
            } else {
                TTAdSdk.init(context, ttAdConfig);
                // The outcome arrives asynchronously through this callback. initializeADN returns
                // before success or fail is reported.
                TTAdSdk.start(new TTAdSdk.Callback() {

                    @Override
                    public void success() {
                        LogFactory.getLogger().i(TAG, () -> "success");
                        callInitSuccess();
                    }

                    @Override
                    public void fail(int code, String message) {
                        LogFactory.getLogger().i(TAG, () -> "fail: " + code + ":" + message);
                        TBError error = TBError.ERROR_ADN_INIT.copy();
                        // The TT code and message are appended to the host error text. For
                        // example, code 4000 with message "x" adds "; 渠道初始化报错: 4000; x".
                        error.setMessage(error.getMessage() + String.format("; 渠道初始化报错: %d; %s", code, message));
                        callInitFail(error.getErrorCode(), error.getMessage());
                    }
                });
            }

        } catch (Throwable throwable) {
            // Catches anything thrown above and reports it as an init crash, for example a null
            // extras map or an appId that is not a String.
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_INIT.copy();
            error.setMessage(error.getMessage() + "; " + "渠道初始化崩溃异常");
            error.setInternalMsg(throwable.getMessage());
            callInitFail(error.getErrorCode(), error.getMessage());
        }


    }

    @Override
    public String getNetworkSdkVersion() {
        return TTAdSdk.getAdManager().getSDKVersion();
    }

    /**
     * 隐私状态变化时，按个性化广告开关更新已有的配置
     */
    @Override
    public void notifyPrivacyStatusChange() {
        try {
            if (ttAdConfig != null) {
                LogFactory.getDebugger().d(TAG, () -> "notifyPrivacyStatusChange setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());
                String adData = "[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]";
                if (WindMillAd.sharedAds().isPersonalizedAdvertisingOn()) {
                    adData = "[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]";
                }
                // Mutates the stored config in place, then hands it back to the SDK. The
                // personal_ads_type rule is the same as during init.
                ttAdConfig.setData(adData);
                //基于最新的AdConfig对象更新config
                TTAdSdk.updateAdConfig(ttAdConfig);
            }
        } catch (Exception e) {
            LogFactory.getLogger().e(TAG, () -> "notifyPrivacyStatusChange error: " + e.getMessage());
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
     * 从错误信息中提取 "reason:" 后面的数字，未找到时返回空字符串
     */
    protected static String getReason(String message) {
        try {
            if (!TextUtils.isEmpty(message)) {
                // Allows any number of spaces after "reason:" and captures the first run of digits
                // that follows. For example, "load fail reason: 20001" gives "20001". A null or
                // empty message, or one with no match, gives "".
                String regEx_space = "reason:[\\ ]*(\\d+)";
                Pattern p_space = Pattern.compile(regEx_space);
                Matcher m_space = p_space.matcher(message);
                if (m_space.find()) {
                    return m_space.group(1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null both for a null reason and for any reason without a case. Callers pass the
     * result straight to the TT loss call.
     */
    protected static String getTTReason(WMBidResult.LoseReason loseReason) {
        if (loseReason == null) {
            return null;
        }
        switch (loseReason) {
            case LOW_FLOOR_PRICE:
                return "100";
            case TIMEOUT:
                return "2";
            case BID_FAIL:
                return "102";
            case CACHE_EXPIRED:
                return "201";
            case OTHER:
                return "1";
        }
        return null;
    }

    protected static String getTTChannel(int adn) {
        // Maps the host network id to a TT channel string, for example 11 to "admob" and 21 to
        // "bqt". Any other id gives null.
        switch (adn) {
            case 5:
                return "applovin";
            case 11:
                return "admob";
            case 16:
                return "ylh";
            case 12:
                return "tapjoy";
            case 15:
                return "fan";
            case 19:
                return "kuai";
            case 7:
                return "is";
            case 21:
                return "bqt";
        }
        return null;
    }

    protected static Map<String, Object> getRequestId(Map<String, Object> map) {
        // Returns a new map holding only request_id. It returns null when the input is null or has
        // no request_id entry.
        try {
            if (map != null) {
                Object requestId = map.get("request_id");
                if (requestId != null) {
                    Map<String, Object> stringObjectMap = new HashMap<>();
                    stringObjectMap.put("request_id", requestId);
                    return stringObjectMap;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 扩展信息
     *
     * @return 扩展信息
     */
    public static Map<String, Object> getExtraOption() {
        // A new map is built on each call, so callers may add to it. BannerAdAdapter merges it
        // with the request id.
        Map<String, Object> map = new HashMap<>();
        map.put("extra_sdk_version", GroHelper.getSdkVersion());
        map.put("extra_plugin_version", GroHelper.getPluginVersion());
        return map;
    }

    public static String getBestEcpm(Object ttObject) {
        if (ttObject != null) {
            try {
                MediationAdEcpmInfo mediationAdEcpmInfo;
                // Dispatches on the five TT ad types that expose a mediation manager. Any other
                // object leaves the info null, so the result is "-1".
                if (ttObject instanceof TTRewardVideoAd) {
                    mediationAdEcpmInfo = ((TTRewardVideoAd) ttObject).getMediationManager().getBestEcpm();
                } else if (ttObject instanceof TTFullScreenVideoAd) {
                    mediationAdEcpmInfo = ((TTFullScreenVideoAd) ttObject).getMediationManager().getBestEcpm();
                } else if (ttObject instanceof CSJSplashAd) {
                    mediationAdEcpmInfo = ((CSJSplashAd) ttObject).getMediationManager().getBestEcpm();
                } else if (ttObject instanceof TTNativeExpressAd) {
                    mediationAdEcpmInfo = ((TTNativeExpressAd) ttObject).getMediationManager().getBestEcpm();
                } else if (ttObject instanceof TTFeedAd) {
                    mediationAdEcpmInfo = ((TTFeedAd) ttObject).getMediationManager().getBestEcpm();
                } else {
                    mediationAdEcpmInfo = null;
                }
                if (mediationAdEcpmInfo != null) {
                    return mediationAdEcpmInfo.getEcpm();
                }
            } catch (Throwable throwable) {
                // An exception from the mediation manager is logged, and the method then also
                // falls through to "-1".
                LogFactory.getLogger().e(TAG, () -> "getBestEcpm exception: " + throwable);
            }
        }
        return "-1";
    }


}
