/*
 * Checks that when the ad SDK refuses to start, the CSJ proxy reports it once through callInitFail
 * and the SDK stays not ready. The anonymous proxy records each callback as a string, and the main
 * looper is drained so that callbacks posted to it run before the checks.
 */
package com.velrilio.csj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A start that the ad service refuses ends the proxy's init in callInitFail. The SDK stays
 * started for the whole process once any test starts it, so this class runs in a sandbox of its
 * own (its own instrumentation config) where the SDK has not started yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.sdk.openadsdk")
public class SdkStartFailTest {
    @Test
    public void unregisteredAppIdFailsTheStart() throws Exception {
        // Precondition: if an earlier start in this sandbox had already made the SDK ready, the
        // refusal path could not be reached.
        assertFalse(TTAdSdk.isSdkReady());
        List<String> results = new ArrayList<>();
        new AdapterProxy() {
            @Override
            public void callInitSuccess() {
                results.add("csj success");
            }

            @Override
            public void callInitFail(int code, String message) {
                results.add("csj " + code + " " + message);
            }
        }.initializeADN(RuntimeEnvironment.getApplication(), Map.of("appId", "5100999"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry is expected, so a success reported alongside the failure would also
        // fail the test.
        assertEquals(List.of("csj 600400 adn init error; 渠道初始化报错: 4001; app id not registered: 5100999"), results);
        assertFalse(TTAdSdk.isSdkReady());
    }
}
