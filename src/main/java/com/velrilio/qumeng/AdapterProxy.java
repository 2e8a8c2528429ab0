/*
 * Initializes the network SDK for the mediation layer and answers its privacy and device-data
 * queries. initializeADN builds a QMConfig whose custom control defers each query to the host's
 * WMCustomController when one is configured, and otherwise to the SDK defaults. The
 * personalized-advertising switch further gates the app list and location. After the SDK init call
 * the proxy reports success, or reports any thrown failure as an init error. getAdapterError turns
 * SDK error strings into WMAdapterError objects for the banner and interstitial adapters, and
 * QMLocation adapts an Android Location to the SDK's location interface.
 */
package com.velrilio.qumeng;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.text.TextUtils;

import com.qumeng.advlib.api.AiClkAdManager;
import com.qumeng.advlib.core.IQLocation;
import com.qumeng.advlib.core.QMConfig;
import com.qumeng.advlib.core.QMCustomControl;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdapterProxy extends WMCustomAdapterProxy {

    private static final String TAG = "qumeng.AdapterProxy";
    /**
     * Host-supplied privacy controller. When it is null, the delegating queries below fall back to
     * the SDK's own defaults.
     */
    private WMCustomController controller;

    @Override
    public void initializeADN(Context context, final Map<String, Object> adExtra) {
        try {
            String appId = (String) adExtra.get("appId");
            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");

            final WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            // Assigned only when the shared config carries a controller. Otherwise the field keeps
            // whatever value it already held, which is null on a fresh proxy.
            if (adConfig != null && adConfig.getCustomController() != null) {
                controller = adConfig.getCustomController();
            }

            // Each override reads controller and the personalized-advertising switch at the moment
            // the SDK calls it, not when the builder is created, so later changes to either are
            // seen.
            QMConfig.Builder configBuilder = new QMConfig.Builder().customControl(new QMCustomControl() {
                @Override
                public boolean isCanUseAndroidId() {
                    if (controller != null) {
                        return controller.isCanUseAndroidId();
                    }
                    return super.isCanUseAndroidId();
                }

                @Override
                public boolean isCanUseAppList() {
                    // The personalization switch is checked before the controller. When it is off,
                    // app-list use is refused even if the controller would allow it.
                    final boolean supportPersonalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                    LogFactory.getDebugger().d(TAG, () -> "isCanUseAppList setSupportPersonalized: " + supportPersonalized);
                    if (!supportPersonalized) {
                        return false;
                    }
                    if (controller != null) {
                        return controller.isCanUseAppList();
                    }
                    return super.isCanUseAppList();
                }

                @Override
                public boolean isCanUsePhoneState() {
                    // Phone state is refused regardless of the controller or the personalization
                    // setting.
                    return false;
                }

                @Override
                public List<PackageInfo> getAppList() {
                    final boolean supportPersonalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                    LogFactory.getDebugger().d(TAG, () -> "getAppList setSupportPersonalized: " + supportPersonalized);
                    if (!supportPersonalized) {
                        // With personalization off, an empty list is returned rather than null,
                        // and the controller is not consulted.
                        return new ArrayList<>();
                    }

                    if (controller != null) {
                        return controller.getInstalledPackages();
                    }
                    return super.getAppList();
                }

                @Override
                public String getAndroidId() {
                    if (controller != null) {
                        return controller.getAndroidId();
                    }
                    return super.getAndroidId();
                }

                @Override
                public String getOaid() {
                    if (controller != null) {
                        return controller.getDevOaid();
                    }
                    return super.getOaid();
                }

                @Override
                public boolean isCanUseOaid() {
                    if (controller != null) {
                        return TextUtils.isEmpty(controller.getDevOaid());
                    }
                    return super.isCanUseOaid();
                }

                @Override
                public IQLocation getQLocation() {
                    final boolean supportPersonalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                    LogFactory.getDebugger().d(TAG, () -> "getQLocation setSupportPersonalized: " + supportPersonalized);
                    if (!supportPersonalized) {
                        // With personalization off, the SDK's default location is returned instead
                        // of the controller's. The controller is also skipped when its location is
                        // null, so QMLocation is never built around a null Location.
                        return super.getQLocation();
                    }
                    if (controller != null && controller.getLocation() != null) {
                        return new QMLocation(controller.getLocation());
                    }
                    return super.getQLocation();
                }

            });
            // The builder goes through callInitBefore before build, so changes made there reach
            // the final config. callInitSuccess runs only if the SDK init call returns without
            // throwing.
            callInitBefore(configBuilder);
            AiClkAdManager.getInstance().init(configBuilder.build(context));
            callInitSuccess();
        } catch (Throwable error) {
            error.printStackTrace();
            final TBError tbError = TBError.ERROR_ADN_INIT.copy();
            tbError.setMessage(String.format("%s; 渠道初始化崩溃异常", tbError.getMessage()));
            tbError.setInternalMsg(error.getMessage());
            callInitFail(tbError.getErrorCode(), tbError.getMessage());
        }
    }

    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    @Override
    public String getNetworkSdkVersion() {
        return AiClkAdManager.getSdkVersion();
    }

    @Override
    public int getAdapterSdkVersion() {
        return 50000;
    }

    @Override
    public void notifyPrivacyStatusChange() {
        // Only logs; no privacy state is passed on to the SDK here.
        try {
            //渠道侧 隐私政策状态
            LogFactory.getLogger().i(TAG, () -> "notifyPrivacyStatusChange");
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Wraps a Location and reads it on every getter call, so the wrapped value must be non-null;
     * getQLocation checks for null before building one.
     */
    class QMLocation implements IQLocation {
        private Location location;

        public QMLocation(Location location) {
            this.location = location;
        }

        @Override
        public double getLatitude() {
            return location.getLatitude();
        }

        @Override
        public double getLongitude() {
            return location.getLongitude();
        }

        @Override
        public int getType() {
            return 1;
        }
    }

    /**
     * Parses errorMessage as a JSON object with err_code, reason_code and err_msg. For example,
     * err_code 5, reason_code 7 and err_msg x give WMAdapterError(5, "7", "x"). A missing code
     * becomes 0 through optInt.
     */
    public static WMAdapterError getAdapterError(int errorCode, String errorMessage) {
        WMAdapterError wmAdapterError = null;
        try {
            if (!TextUtils.isEmpty(errorMessage)) {
                JSONObject jsonObject = new JSONObject(errorMessage);
                final int err_code = jsonObject.optInt("err_code");
                final int reason_code = jsonObject.optInt("reason_code");
                final String err_msg = jsonObject.optString("err_msg");
                if (!TextUtils.isEmpty(err_msg)) {
                    wmAdapterError = new WMAdapterError(err_code, String.valueOf(reason_code), err_msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This fallback applies when the message is empty, is not a JSON object, or has no
        // err_msg. The caller's code is then paired with the raw message text.
        if (null == wmAdapterError) {
            wmAdapterError = new WMAdapterError(errorCode, errorMessage);
        }
        return wmAdapterError;
    }
}
