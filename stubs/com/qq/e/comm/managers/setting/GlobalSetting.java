/*
 * Stand-in for the GDT ad SDK (outside code, an ad service): the process-wide settings that the
 * app gives the SDK before and after start (personalised ads, which device data the SDK may read,
 * whether it may collect the installed apps' state).
 */
package com.qq.e.comm.managers.setting;

import java.util.HashMap;
import java.util.Map;

public final class GlobalSetting {
    private static int personalizedState;
    private static final Map<String, Boolean> agreeReadPrivacyInfo = new HashMap<>();
    private static boolean enableCollectAppInstallStatus = true;

    private GlobalSetting() {
    }

    /** 0: personalised ads on (the default), 1: off. */
    public static synchronized void setPersonalizedState(int state) {
        personalizedState = state;
    }

    public static synchronized int getPersonalizedState() {
        return personalizedState;
    }

    /**
     * Merges the given answers into the ones already set: a key left out keeps its earlier
     * answer, and a key never answered may be read.
     */
    public static synchronized void setAgreeReadPrivacyInfo(Map<String, Boolean> info) {
        if (info != null) {
            agreeReadPrivacyInfo.putAll(info);
        }
    }

    public static synchronized Map<String, Boolean> getAgreeReadPrivacyInfo() {
        return new HashMap<>(agreeReadPrivacyInfo);
    }

    /** Whether the SDK may read the named device data: true unless it was answered false. */
    public static synchronized boolean isAgreeReadPrivacyInfo(String key) {
        return !Boolean.FALSE.equals(agreeReadPrivacyInfo.get(key));
    }

    public static synchronized void setEnableCollectAppInstallStatus(boolean enable) {
        enableCollectAppInstallStatus = enable;
    }

    public static synchronized boolean isEnableCollectAppInstallStatus() {
        return enableCollectAppInstallStatus;
    }
}
