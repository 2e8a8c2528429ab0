/*
 * Launches MainActivity with privacy consent preset and, where a placement is given, that
 * placement routed to "limo". It then runs the main looper until the expected lines appear under
 * MainActivity's log tag and the SDK's tags. start drives the controller's lifecycle one step at a
 * time so the splash window can be widened between create and start.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertTrue;
import static standin.TestSupport.messages;
import static standin.TestSupport.routeToNetwork;
import static standin.TestSupport.runFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's ad slots served by the Limo adapters and the Velmera SDK. */
@RunWith(RobolectricTestRunner.class)
public class LimoAdsTest extends BackendTestSupport {
    /**
     * Starts the app with consent given earlier; right after onCreate (the dispatch answer that
     * loads the splash waits for the main looper) the splash window is widened, so that a slow
     * first start in a fresh sandbox cannot close it.
     */
    private AdManager start(String limoPlacement) throws Exception {
        if (limoPlacement != null) {
            // Routing is set before the activity is built, so its first requests already see it.
            routeToNetwork("limo", limoPlacement);
        }
        new AppStore(RuntimeEnvironment.getApplication()).setPrivacyGranted(true);
        // Assigning the base class's controller lets its @After tear this activity down.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // This call sits between create and start, before the main looper runs the dispatch answer
        // that loads the splash.
        controller.get().adManager.allowSplashFor(60_000L);
        controller.start().resume().visible();
        return controller.get().adManager;
    }

    /** Runs the main looper at about real speed until the tag has logged a message with the prefix. */
    private static boolean logged(String tag, String prefix) throws InterruptedException {
        // Gives up after 30 s and returns false instead of failing, so each test asserts on the
        // result.
        return runFor(() -> messages(tag).stream().anyMatch(message -> message.startsWith(prefix)), 30_000L, 10, 10);
    }

    @Test
    public void rewardedSlotEndsRewardedAfterTheBackendsBiddingRound() throws Exception {
        // With no routing, the rewarded slot runs on the default ad data.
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
