/*
 * Stand-in for the Baidu ad SDK (outside code, an ad service): the process-wide switches for
 * personalised ads and the device data the SDK may read. A splash request carries them.
 */
package com.baidu.mobads.sdk.api;

public final class MobadsPermissionSettings {
    private static boolean limitPersonalAds;
    private static boolean readDeviceId = true;
    private static boolean location = true;
    private static boolean appList = true;

    private MobadsPermissionSettings() {
    }

    public static synchronized void setLimitPersonalAds(boolean limit) {
        limitPersonalAds = limit;
    }

    public static synchronized void setPermissionReadDeviceID(boolean allow) {
        readDeviceId = allow;
    }

    public static synchronized void setPermissionLocation(boolean allow) {
        location = allow;
    }

    public static synchronized void setPermissionAppList(boolean allow) {
        appList = allow;
    }

    /** The switches as a splash request carries them, e.g. "limit_personal_ads=0;device_id=1;location=0;app_list=1". */
    static synchronized String describe() {
        return "limit_personal_ads=" + (limitPersonalAds ? 1 : 0) + ";device_id=" + (readDeviceId ? 1 : 0)
                + ";location=" + (location ? 1 : 0) + ";app_list=" + (appList ? 1 : 0);
    }
}
