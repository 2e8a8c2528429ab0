/* Stand-in for the Velmera ad SDK (outside code, an ad service): the app's privacy switches that
 * the SDK asks before it reads device data. */
package com.velmera.sdk;

import android.content.pm.PackageInfo;

import java.util.List;

public interface VelmeraCustomController {
    boolean isSupportPersonalized();

    boolean isCanUseLocation();

    boolean isCanUsePhoneState();

    String[] getDevImeiList();

    boolean isCanUseWifiState();

    boolean isCanUseOaid();

    String getDevOaid();

    boolean isCanUseIP();

    String getIP();

    boolean isCanUseAppList();

    List<PackageInfo> getAppList();

    boolean isCanUseAndroidId();

    String getAndroidId();

    boolean isCanUseMacAddress();

    boolean isCanUseWriteExternal();

    String getDevImei();

    VelmeraLocation getLocation();

    boolean isCanUseRecordAudio();

    String getMacAddress();

    boolean isCanUseShakeAd();
}
