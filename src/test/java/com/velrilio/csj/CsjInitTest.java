/*
 * Starts the CSJ SDK through its adapter proxy and checks how WindMill's privacy switches and the
 * host controller reach the SDK's config. Recorder keeps the config builder handed to
 * callInitBefore and each init outcome. init() builds the extras map from key/value pairs, calls
 * initializeADN and polls until an outcome appears. restoreSwitches turns both WindMill switches
 * back on after each test, because they are shared state.
 */
package com.velrilio.csj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.runUntil;
import static standin.TestSupport.startWindMill;

import android.location.Location;
import android.util.Base64;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CSJ's start as WindMill drives its proxy, and how WindMill's privacy switches reach the SDK. */
@RunWith(RobolectricTestRunner.class)
public class CsjInitTest {
    /** Records what the proxy hands WindMill: the SDK config builder and the init outcome. */
    static class Recorder extends AdapterProxy {
        /**
         * Set in callInitBefore; the test builds the SDK config from it once init has finished.
         */
        TTAdConfig.Builder builder;
        /**
         * Init outcomes in arrival order; init() waits until this list is non-empty.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void callInitBefore(Object config) {
            builder = (TTAdConfig.Builder) config;
        }

        @Override
        public void callInitSuccess() {
            results.add("success");
        }

        @Override
        public void callInitFail(int code, String message) {
            results.add(code + " " + message);
        }
    }

    @After
    public void restoreSwitches() {
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(true);
        WindMillAd.sharedAds().setProgrammaticRecommendOn(true);
    }

    @Test
    public void initStartsTheSdkUnderWindMillsControllerAndSwitches() throws Exception {
        WindMillAd ads = WindMillAd.sharedAds();
        // Both switches are off before init, so the config starts with personal_ads_type 0.
        ads.setPersonalizedAdvertisingOn(false);
        ads.setProgrammaticRecommendOn(false);
        startWindMill(new WMCustomController() {
            @Override
            public Location getLocation() {
                Location location = new Location("host");
                // Only latitude is set; the test reads it back later through the SDK's location.
                location.setLatitude(31.25);
                return location;
            }

            @Override
            public boolean isCanUseAppList() {
                return false;
            }

            @Override
            public boolean isCanUseOaid() {
                return false;
            }

            @Override
            public String getDevOaid() {
                return "oaid-1";
            }
        });
        Recorder proxy;
        try {
            proxy = init("appId", "5100001");
        } finally {
            // The custom controller is cleared in finally, so it is reset even if init throws.
            startWindMill(null);
        }
        assertEquals(List.of("success"), proxy.results);
        assertTrue(TTAdSdk.isSdkReady());
        TTAdConfig config = proxy.builder.build();
        // Personalised ads off appears as value 0 in the config data.
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]", config.getData());
        assertFalse(config.isUseMediation());
        // The proxy keeps the controller it started with; the switches are read on each call.
        TTCustomController controller = config.getCustomController();
        // With the switches off, location is withheld even though the host controller supplies
        // one.
        assertFalse(controller.isCanUseLocation());
        assertNull(controller.getTTLocation());
        assertFalse(controller.getMediationPrivacyConfig().isProgrammaticRecommend());
        assertFalse(controller.getMediationPrivacyConfig().isCanUseOaid());
        assertEquals("oaid-1", controller.getDevOaid());
        // Turning the switches on after init changes the controller's answers without a new init.
        ads.setPersonalizedAdvertisingOn(true);
        ads.setProgrammaticRecommendOn(true);
        assertTrue(controller.isCanUseLocation());
        assertEquals(31.25, controller.getTTLocation().getLatitude(), 0);
        // The app list stays false because the host controller refuses it.
        assertFalse(controller.alist());
        assertTrue(controller.getMediationPrivacyConfig().isProgrammaticRecommend());
        // The host allows phone state; CSJ never gets it.
        assertFalse(controller.isCanUsePhoneState());
        // Once the proxy hears of the change, the SDK's own settings carry value 1.
        proxy.notifyPrivacyStatusChange();
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]", sdkSettings());
    }

    @Test
    public void missingAppIdOrBadUseMediationFailsInit() throws Exception {
        // An empty appId and an extras map without the appId key both fail with the same code and
        // message.
        assertEquals(List.of("600400 adn init error; 渠道AppId为空"), init("appId", "").results);
        assertEquals(List.of("600400 adn init error; 渠道AppId为空"), init("other", "5100001").results);
        // useMediation "true" also fails init, but with a different message.
        Recorder badFlag = init("appId", "5100001", "useMediation", "true");
        assertEquals(List.of("600400 adn init error; 渠道初始化崩溃异常"), badFlag.results);
    }

    private static Recorder init(Object... keyValues) throws Exception {
        Map<String, Object> extras = new HashMap<>();
        // Reads the arguments in pairs, key then value; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            extras.put((String) keyValues[i], keyValues[i + 1]);
        }
        Recorder proxy = new Recorder();
        proxy.initializeADN(RuntimeEnvironment.getApplication(), extras);
        // Waits until the proxy has reported success or failure.
        runUntil(() -> !proxy.results.isEmpty(), 50, 0, 5);
        return proxy;
    }

    /** The personalisation settings that the SDK sends with its requests (they ride in its tokens). */
    private static String sdkSettings() throws Exception {
        // The token is Base64 JSON whose settings field holds the personalisation data.
        String token = TTAdSdk.getAdManager().getBiddingToken(new AdSlot.Builder().setCodeId("csj_splash_1").build(), true, 1);
        return new JSONObject(new String(Base64.decode(token, Base64.NO_WRAP), StandardCharsets.UTF_8)).getString("settings");
    }
}
