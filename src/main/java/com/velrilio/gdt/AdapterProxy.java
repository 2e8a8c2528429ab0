/*
 * Connects the ad network SDK to the mediation framework by initializing it with privacy settings,
 * reporting versions and offering static bidding helpers to the network's adapters. Privacy
 * settings come from the framework's personalization flag and custom controller. Initialization is
 * asynchronous: callInitBefore is sent before the SDK is started, and success or failure arrives
 * only through the start listener. The bidding helpers turn a WMBidResult into the key/value map
 * that the SDK's win and loss notifications take, and build a bidding token from the SDK's buyer
 * id and SDK info. The controller field is refreshed from the framework config on init and on each
 * privacy change.
 */
package com.velrilio.gdt;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.managers.status.SDKStatus;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.custom.WMCustomBaseAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterProxy extends WMCustomAdapterProxy {
    
    private static final String TAG = "gdt.AdapterProxy";
    
    private static final String THRMEI = "thrmei";
    private static final String BUYER_ID = "buyer_id";
    private static final String SDK_INFO = "sdk_info";
    /**
     * Only ever overwritten with a non-null controller, so it keeps its last value if the config
     * later has none.
     */
    private WMCustomController controller;
    
    /**
     * Shared listener that shows a GdtDownloadDialog for the info URL with the SDK's callback; a
     * failure to build or show the dialog is only logged.
     */
    public static final DownloadConfirmListener DOWNLOAD_CONFIRM_LISTENER = new DownloadConfirmListener() {
        public void onDownloadConfirm(Activity activity, int flags, String infoUrl, DownloadConfirmCallBack downloadConfirmCallBack) {
            try {
                GdtDownloadDialog dialog = new GdtDownloadDialog(activity, infoUrl, downloadConfirmCallBack);
                // The install tip is added only when bit 0x100 is set, so flags 0x101 add it and
                // flags 0x001 do not.
                if ((flags & 0x100) != 0) {
                    dialog.setInstallTip();
                }
                dialog.show();
            } catch (Throwable e) {
                LogFactory.getLogger().e(TAG, () -> "show DownloadApkConfirmDialogWebView fail: " + e);
            }
        }
    };
    
    @Override
    public void initializeADN(Context context, Map<String, Object> extra) {
        try {
            
            final boolean personalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
            LogFactory.getDebugger().d(TAG, () -> "setSupportPersonalized: " + personalized);
            
            // Personalization on maps to state 0 and off to 1. This is set before the app id is
            // checked, so it applies even when init then fails.
            GlobalSetting.setPersonalizedState(personalized ? 0 : 1);
            
            String appId = (String) extra.get("appId");
            
            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");
            
            // An empty or missing app id fails init without starting the SDK.
            if (TextUtils.isEmpty(appId)) {
                TBError error = TBError.ERROR_ADN_INIT.copy();
                error.setMessage(error.getMessage() + "; \u6e20\u9053AppId\u4e3a\u7a7a");
                callInitFail(error.getErrorCode(), error.getMessage());
                return;
            }
            
            
            WMAdConfig config = WindMillAd.sharedAds().getAdConfig();
            if (config != null && config.getCustomController() != null) {
                controller = config.getCustomController();
            }
            
            // Without a controller no privacy map is sent and app-install collection is left
            // untouched.
            if (controller != null) {
                // Only false entries are written here. mac_address, ssid, bssid, wipaddr, mipaddr,
                // device_id and netop are always denied. android_id is denied only when the
                // controller forbids it, and cell_id when personalization is off or location is
                // forbidden; allowed keys are simply left out of the map.
                Map<String, Boolean> privacySet = new HashMap<String, Boolean>();
                
                privacySet.put("mac_address", false);
                
                if (!controller.isCanUseAndroidId()) {
                    privacySet.put("android_id", false);
                }
                
                
                privacySet.put("ssid", false);
                privacySet.put("bssid", false);
                privacySet.put("wipaddr", false);
                privacySet.put("mipaddr", false);
                
                
                if (!personalized || !controller.isCanUseLocation()) {
                    privacySet.put("cell_id", false);
                }
                privacySet.put("device_id", false);
                
                privacySet.put("netop", false);
                
                GlobalSetting.setAgreeReadPrivacyInfo(privacySet);
                
                
                // App-install collection is turned off when personalization is off or the app list
                // is forbidden; otherwise the call is skipped.
                if (!personalized || !controller.isCanUseAppList()) {
                    GlobalSetting.setEnableCollectAppInstallStatus(false);
                }
                
                
            }
            
            // callInitBefore precedes initWithoutStart and start, and initializeADN returns before
            // the SDK has finished starting; only the listener below reports the outcome.
            callInitBefore(null);
            GDTAdSdk.initWithoutStart(context, appId);
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                public void onStartSuccess() {
                    LogFactory.getLogger().i(TAG, () -> " onStartSuccess");
                    callInitSuccess();
                }
                
                // The failure message has the SDK exception's message appended to the init error
                // text.
                public void onStartFailed(Exception e) {
                    LogFactory.getLogger().i(TAG, () -> "onStartFailed:" + e.getMessage());
                    TBError error = TBError.ERROR_ADN_INIT.copy();
                    error.setMessage(new StringBuilder(error.getMessage())
                            .append(String.format("; \u6e20\u9053\u521d\u59cb\u5316\u62a5\u9519: %s", e.getMessage())).toString());
                    callInitFail(error.getErrorCode(), error.getMessage());
                }
            });
        } catch (Throwable throwable) {
            // Any throwable during setup becomes an init failure, and its message is kept as the
            // internal message.
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_INIT.copy();
            error.setMessage(error.getMessage() + "; \u6e20\u9053\u521d\u59cb\u5316\u5d29\u6e83\u5f02\u5e38");
            error.setInternalMsg(throwable.getMessage());
            callInitFail(error.getErrorCode(), error.getMessage());
        }
    }
    
    @Override
    public String getNetworkSdkVersion() {
        // Reports the SDK's own integration version string.
        return SDKStatus.getIntegrationSDKVersion();
    }
    
    @Override
    public void notifyPrivacyStatusChange() {
        try {
            final boolean personalized = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
            
            LogFactory.getDebugger().d(TAG, () -> "notifyPrivacyStatusChange setSupportPersonalized: " + personalized);
            
            WMAdConfig config = WindMillAd.sharedAds().getAdConfig();
            if (config != null && config.getCustomController() != null) {
                controller = config.getCustomController();
            }
            
            if (controller != null) {
                // Unlike initializeADN, android_id and cell_id get explicit true or false values
                // here, so a permission granted after init switches a key back on. For example,
                // with personalization on and location allowed, cell_id becomes true.
                Map<String, Boolean> privacySet = new HashMap<String, Boolean>();
                
                privacySet.put("mac_address", false);
                
                privacySet.put("android_id", controller.isCanUseAndroidId());
                privacySet.put("ssid", false);
                privacySet.put("bssid", false);
                privacySet.put("wipaddr", false);
                privacySet.put("mipaddr", false);
                privacySet.put("cell_id", (personalized && controller.isCanUseLocation()));
                
                privacySet.put("device_id", false);
                privacySet.put("netop", false);
                
                GlobalSetting.setAgreeReadPrivacyInfo(privacySet);
                
                // Set both ways here, whereas init could only turn it off.
                GlobalSetting.setEnableCollectAppInstallStatus(personalized && controller.isCanUseAppList());
                
            }
            
            // Updated on every call, even when no controller is present; exceptions anywhere above
            // are only printed, and settings already applied stay.
            GlobalSetting.setPersonalizedState(WindMillAd.sharedAds().isPersonalizedAdvertisingOn() ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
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
     * On a win, expectCostPrice is winEcpm and highestLossPrice is lossEcpm, unless lossEcpm
     * parses higher than winEcpm, in which case it is 0. For example, win "100" with loss "120"
     * gives 0, while loss "80" keeps "80". On a loss, the map holds winPrice, an optional
     * lossReason and adnId.
     */
    protected static Map<String, Object> castBiddingInfo(WMBidResult bidResult) {
        final Map<String, Object> biddingInfo = new HashMap<>();
        if (bidResult.isWin) {
            biddingInfo.put("expectCostPrice", bidResult.winEcpm);
            biddingInfo.put("highestLossPrice", bidResult.lossEcpm);
            if (NumberUtils.parseDouble(bidResult.lossEcpm) > NumberUtils.parseDouble(bidResult.winEcpm)) {
                biddingInfo.put("highestLossPrice", 0);
            }
        } else {
            biddingInfo.put("winPrice", bidResult.winEcpm);
            // BID_FAIL maps to 1, NO_FILL to 2, TIMEOUT to 101, and LOW_FLOOR_PRICE or OTHER to
            // 10001; a null or any other reason leaves -1, and lossReason is omitted.
            int code = -1;
            if (bidResult.loseReason != null) {
                switch (bidResult.loseReason) {
                    case BID_FAIL:
                        code = 1;
                        break;
                    case LOW_FLOOR_PRICE:
                    case OTHER:
                        code = 10001;
                        break;
                    case NO_FILL:
                        code = 2;
                        break;
                    case TIMEOUT:
                        code = 101;
                        break;
                }
            }
            if (code != -1) {
                biddingInfo.put("lossReason", code);
            }
            
            // adnId comes from WMBidResult.getBidType, called with 16 and the result's bid type.
            String bidType = WMBidResult.getBidType(16, bidResult.bidType);
            biddingInfo.put("adnId", bidType);
        }
        return biddingInfo;
    }
    
    /**
     * Returns the first run of digits that follows the fixed label in the pattern, with any spaces
     * allowed between them, so the label followed by "  4005" gives "4005". An empty message, no
     * match or a regex exception gives "".
     */
    protected static String getDetailCode(String message) {
        try {
            if (!TextUtils.isEmpty(message)) {
                Pattern p = Pattern.compile("\u8be6\u7ec6\u7801\uff1a[\\ ]*(\\d+)");
                Matcher m = p.matcher(message);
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
     * Copies only request_id into a new map, and a missing or non-String value becomes ""; null
     * input returns null.
     */
    protected static Map<String, Object> getRequestId(Map<String, Object> map) {
        if (map != null) {
            Map<String, Object> requestIdMap = new HashMap<String, Object>();
            Object requestId = map.get("request_id");
            requestIdMap.put("request_id", requestId instanceof String ? String.valueOf(requestId) : "");
            return requestIdMap;
        }
        return null;
    }
    
    /**
     * A win notification is sent whatever the adapter's readiness, while a loss is sent only if
     * the adapter reports ready and is otherwise dropped silently; exceptions are only printed.
     */
    protected static void notifyBiddingResult(final WMBidResult bidResult, final LiteAbstractAD adObj, final WMCustomBaseAdapter adapter) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ':' + bidResult.winEcpm);
            if (bidResult.isWin) {
                Map<String, Object> map = notifyMap(bidResult, adapter);
                LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult map: " + map);
                adObj.sendWinNotification(map);
            } else {
                if (!adapter.isReady()) {
                    return;
                }
                Map<String, Object> map = notifyMap(bidResult, adapter);
                LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult  map: " + map);
                if (bidResult.isWin) {
                    adObj.sendWinNotification(map);
                } else {//竞败
                    adObj.sendLossNotification(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Both win and loss need a ready adapter. The map is built before adObj is checked, and a null
     * adObj is only logged.
     */
    public static void notifyNativeBiddingResult(final WMBidResult bidResult, final NativeUnifiedADData adObj, final WMCustomBaseAdapter adapter) {
        try {
            if (!adapter.isReady()) {
                return;
            }
            Map<String, Object> map = notifyMap(bidResult, adapter);
            if (adObj == null) {
                LogFactory.getLogger().d(TAG, () -> "notifyNativeResult NativeUnifiedADData is null");
                return;
            }
            LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult map: " + map);
            if (bidResult.isWin) {
                adObj.sendWinNotification(map);
            } else {//竞败
                adObj.sendLossNotification(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The cast holds because castBiddingInfo always builds a HashMap; the adapter argument is not
     * consulted.
     */
    protected static HashMap<String, Object> notifyMap(WMBidResult bidResult, WMCustomBaseAdapter adapter) {
        return (HashMap<String, Object>) castBiddingInfo(bidResult);
    }
    
    /**
     * Pairs the buyer id, requested with null, with the SDK info for the placementId from
     * serverExtra. Null is returned when either value is empty or an exception occurs, so callers
     * get either both keys or null.
     */
    protected static Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            String placementId = (String) serverExtra.get("placementId");
            String buyer_id = GDTAdSdk.getGDTAdManger().getBuyerId(null);
            String sdk_info = GDTAdSdk.getGDTAdManger().getSDKInfo(placementId);
            if (!TextUtils.isEmpty(buyer_id) && !TextUtils.isEmpty(sdk_info)) {
                Map<String, String> map = new HashMap<>();
                map.put(BUYER_ID, buyer_id);
                map.put(SDK_INFO, sdk_info);
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
