package com.belvozo.yijing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmera.VelmeraTestSupport;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's ad slots served by the Limo adapters and the Velmera SDK. */
@RunWith(RobolectricTestRunner.class)
public class LimoAdsTest {
    private server.BackendServer backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = server.BackendServer.start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        backend.stop();
        VelmeraTestSupport.useDefaultData();
    }

    /**
     * Starts the app with consent given earlier; right after onCreate (the dispatch answer that
     * loads the splash waits for the main looper) the splash window is widened, so that a slow
     * first start in a fresh sandbox cannot close it.
     */
    private AdManager start(String limoPlacement) throws Exception {
        if (limoPlacement != null) {
            VelmeraTestSupport.useData("windmill", windmill -> {
                JSONObject placements = windmill.getJSONObject("placements");
                placements.put(limoPlacement, placements.getJSONArray(limoPlacement + "_limo"));
            });
        }
        new AppStore(RuntimeEnvironment.getApplication()).setPrivacyGranted(true);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().adManager.allowSplashFor(60_000L);
        controller.start().resume().visible();
        return controller.get().adManager;
    }

    /** Runs the main looper at about real speed until the tag has logged a message with the prefix. */
    private static boolean logged(String tag, String prefix) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 30_000L; System.currentTimeMillis() < deadline; ) {
            if (ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(prefix))) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void rewardedSlotEndsRewardedAfterTheBackendsBiddingRound() throws Exception {
        start(null).requestAd("reward", AdSlots.REWARDED, null, null);
        assertTrue(logged("MainActivity", "reward rewarded"));
        assertTrue(logged("Velmera-HttpUtils", "bidding response"));
        // WindMill's win notice reached the SDK, then the reward.
        assertTrue(logged("Velmera-Report", "win_notice {position=vm_reward_pos_1, unit=vm_rw_u2"));
        assertTrue(logged("Velmera-Report", "ad_reward {position=vm_reward_pos_1, unit=vm_rw_u2"));
    }

    @Test
    public void splashRoutedToLimoShowsAndCloses() throws Exception {
        start("wm_splash");
        assertTrue(logged("MainActivity", "splash closed"));
        assertTrue(logged("Velmera-VelmeraPlatformAdapter", "show vm_sp_u1 appopen"));
    }

    @Test
    public void interstitialRoutedToLimoShowsAndCloses() throws Exception {
        start("wm_interstitial").requestAd("inter", AdSlots.INTERSTITIAL, null, null);
        assertTrue(logged("MainActivity", "inter closed"));
        assertTrue(logged("Velmera-VelmeraPlatformAdapter", "show vm_in_u1 interstitial"));
    }
}
