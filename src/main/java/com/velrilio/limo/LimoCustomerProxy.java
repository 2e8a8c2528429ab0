/*
 * Starts the Velmera SDK with the appId taken from WindMill's custom_info JSON. When WindMill's ad
 * config has a custom controller, it also hands Velmera a controller that answers its privacy and
 * device-data queries. Most answers are read from the WindMill controller on each query.
 * Personalisation, IP, MAC-address use, audio recording and shake ads are always refused.
 * Initialisation finishes asynchronously and is reported through callInitSuccess or callInitFail.
 * A throw during setup is reported through callInitFail at once.
 */
package com.velrilio.limo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.velmera.media.VelmeraError;
import com.velmera.sdk.VelmeraCustomController;
import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraLocation;
import com.velmera.sdk.VelmeraSdk;
import com.velmera.sdk.VelmeraSdkInitListener;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Initialises the Velmera SDK for WindMill and bridges WindMill's privacy controller into it.
 */
public class LimoCustomerProxy extends WMCustomAdapterProxy {
    private final String TAG = getClass().getSimpleName();

    /**
     * 初始化第三方
     */
    @Override
    public void initializeADN(Context context, Map<String, Object> extra) {
        try {
            // custom_info must be a JSON string, and a malformed value makes the JSONObject
            // constructor throw into the catch below. If appId is absent, optString returns an
            // empty string, and that empty id is still passed to initialize.
            String customInfo = (String) extra.get("custom_info");
            JSONObject jsonObject = new JSONObject(customInfo);
            String accountId = jsonObject.optString("appId");
            Log.d(TAG, "initializeADN:" + accountId);
            // Debug mode is switched off before initialize is called.
            VelmeraSdk.getInstance(context).setDebugMode(false);

            WMAdConfig windmillConfig = WindMillAd.sharedAds().getAdConfig();
            // Stays null when WindMill has no ad config or no custom controller, and null is then
            // passed to addCustomController.
            VelmeraCustomController customController = null;
            if (windmillConfig != null && windmillConfig.getCustomController() != null) {
                // Kept final so the anonymous controller can call it. Every answer below is
                // fetched from it at query time, so later changes on the WindMill side are seen.
                final WMCustomController wmCustomController = windmillConfig.getCustomController();
                customController = new VelmeraCustomController() {
                    @Override
                    public boolean isSupportPersonalized() {
                        // Personalisation is refused whatever WindMill's settings are.
                        return false;
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return wmCustomController.isCanUseLocation();
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return wmCustomController.isCanUsePhoneState();
                    }

                    @Override
                    public String[] getDevImeiList() {
                        // WindMill's single IMEI is wrapped in a one-element array, even when that
                        // IMEI is null.
                        String[] deviceId = new String[1];
                        deviceId[0] = wmCustomController.getDevImei();
                        return deviceId;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return wmCustomController.isCanUseWifiState();
                    }

                    @Override
                    public boolean isCanUseOaid() {
                        return TextUtils.isEmpty(wmCustomController.getDevOaid());
                    }

                    @Override
                    public String getDevOaid() {
                        return wmCustomController.getDevOaid();
                    }

                    @Override
                    public boolean isCanUseIP() {
                        // IP use is refused, and getIP below returns an empty string.
                        return false;
                    }

                    @Override
                    public String getIP() {
                        return "";
                    }

                    @Override
                    public boolean isCanUseAppList() {
                        return wmCustomController.isCanUseAppList();
                    }

                    @Override
                    public List<PackageInfo> getAppList() {
                        // WindMill's installed-package list is returned as given, with no check
                        // against isCanUseAppList.
                        return wmCustomController.getInstalledPackages();
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return wmCustomController.isCanUseAndroidId();
                    }

                    @Override
                    public String getAndroidId() {
                        return wmCustomController.getAndroidId();
                    }

                    @Override
                    public boolean isCanUseMacAddress() {
                        // MAC-address use is always refused.
                        return false;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return wmCustomController.isCanUseWriteExternal();
                    }

                    @Override
                    public String getDevImei() {
                        return wmCustomController.getDevImei();
                    }

                    @Override
                    public VelmeraLocation getLocation() {
                        // WindMill's Location becomes a VelmeraLocation carrying only latitude and
                        // longitude. When there is no location, null is returned.
                        Location location = wmCustomController.getLocation();
                        if(location != null){
                            return new VelmeraLocation.Builder(location.getLatitude(), location.getLongitude()).build();
                        }
                        return null;
                    }

                    @Override
                    public boolean isCanUseRecordAudio() {
                        // Audio recording is refused.
                        return false;
                    }

                    @Override
                    public String getMacAddress() {
                        return wmCustomController.getMacAddress();
                    }

                    @Override
                    public boolean isCanUseShakeAd() {
                        // Shake ads are refused.
                        return false;
                    }
                };
            }
            // Initialisation is asynchronous: the listener, not this method, reports success or
            // failure to WindMill.
            VelmeraSdk.getInstance(context).initialize(VelmeraInitConfig.builder(accountId).addCustomController(customController).build(), new VelmeraSdkInitListener() {
                @Override
                public void onSdkInitCallback(boolean success, VelmeraError velmeraError) {
                    if(success){
                        Log.d(TAG, "success");
                        callInitSuccess();
                    }else{
                        Log.d(TAG, "fail:" + velmeraError.getCode() + ":" + velmeraError.getMessage() );
                        // On failure, Velmera's error code and message are forwarded to
                        // callInitFail.
                        callInitFail(velmeraError.getCode(), velmeraError.getMessage());
                    }
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
            // Any throw before or during initialize is reported as an init failure with the
            // adapter-load error code and the throwable's message.
            callInitFail(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), th.getMessage());
        }
    }

    @Override
    public void notifyPrivacyStatusChange() {
        // Only logs. No privacy state is pushed to Velmera here.
        Log.d(TAG, "notifyPrivacyStatusChange");
    }

    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }


    @Override
    public String getNetworkSdkVersion() {
        // Reports the version constant of the linked Velmera SDK.
        return VelmeraSdk.VERSION;
    }

}
