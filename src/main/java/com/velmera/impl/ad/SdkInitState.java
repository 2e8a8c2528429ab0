/*
 * One static flag that starts false. volatile makes a write from the init thread visible to
 * readers on other threads without locking.
 */
package com.velmera.impl.ad;

/**
 * Whether the SDK's initialization has finished with success. The SDK sets it when init starts and
 * ends; the sdk-info path reads it to choose between a full token request and the ADX-only answer.
 */
public final class SdkInitState {
    private static volatile boolean ready;

    private SdkInitState() {
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean ready) {
        SdkInitState.ready = ready;
    }
}
