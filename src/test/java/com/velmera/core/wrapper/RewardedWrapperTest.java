/*
 * Drives a rewarded ad through initialization, loading and showing against a local backend, and
 * checks which unit wins each auction and at what price. Every test loads through load(), which
 * waits for the first listener call in calls; the test then checks that string and log lines
 * matched by prefix. setUp starts the backend and an activity before any load. tearDown stops the
 * backend and resets ad data, so one test's useData changes do not reach the next. Tests that stop
 * the backend early take the paths where the bidding call fails.
 */
package com.velmera.core.wrapper;

import static com.velmera.VelmeraTestSupport.await;
import static com.velmera.VelmeraTestSupport.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velmera.VelmeraTestSupport;
import com.velmera.media.VelmeraRewardListener;
import com.velmera.media.ad.VelmeraRewarded;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RewardedWrapperTest {
    private BackendServer backend;
    /**
     * A copy-on-write list, so await can poll its size while listener calls are being appended.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        // Gives Robolectric a set-up activity before the SDK is initialized.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        stopBackend();
        TestSupport.resetAdData();
    }

    /**
     * The field is nulled after stopping, so tearDown's call does nothing when a test has already
     * stopped the backend.
     */
    private void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
        backend = null;
    }

    /** Loads vm_reward_pos_1 and returns the first listener call ("onAdLoad {info}" or "onAdLoadFail id code:message"). */
    private VelmeraRewarded load() throws Exception {
        assertTrue(VelmeraTestSupport.initialize());
        VelmeraRewarded ad = new VelmeraRewarded("vm_reward_pos_1");
        ad.setAdListener(VelmeraTestSupport.recorder(VelmeraRewardListener.class, calls));
        ad.loadAd();
        // Waits up to 8000 ms for the first listener call; callers then read it as calls.get(0).
        await(() -> !calls.isEmpty(), 8000);
        return ad;
    }

    private static boolean logged(String prefix) {
        // Searches every log message of the test, so only presence is checked, not the order of
        // the lines.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(prefix));
    }

    @Test
    public void serverBiddingPicksTheHighestPriceThenShowsRewardsAndHides() throws Exception {
        VelmeraRewarded ad = load();
        assertTrue(calls.get(0), calls.get(0).matches("onAdLoad .*unit=vm_rw_u2.*price=1700.0}"));
        // Three units with their material make a body over 1 KB, sent gzip-compressed.
        assertTrue(logged("bidding isZip true"));
        ad.showAd();
        await(() -> calls.size() == 4, 8000);
        // Only each call's first word is kept, so the sequence check ignores the info payloads;
        // after hiding, the ad no longer reports ready.
        assertEquals("[onAdLoad, onAdDisplayed, onUserReward, onAdHidden]", calls.stream().map(c -> c.split(" ")[0]).toList().toString());
        assertFalse(ad.isReady());
        // The winner hears the second price; the losers the winner's price, and are released.
        assertTrue(logged("win notice vm_rw_u2 winner=Velmera price=1450"));
        assertTrue(logged("loss notice vm_rw_u1 winner=Velmera price=1700") && logged("release Velmera vm_rw_u1"));
        assertTrue(logged("loss notice vm_rw_u3 winner=Velmera price=1700") && logged("release Velmera vm_rw_u3"));
    }

    @Test
    public void localBiddingRanksByRatioAndChargesTheRoundedDiscountedPrice() throws Exception {
        VelmeraTestSupport.useData("velmera", velmera -> {
            velmera.getJSONObject("positions").getJSONObject("vm_reward_pos_1").put("localBidding", true);
            unit(velmera, "vm_reward_pos_1", 0).put("priceRatio", 0.95);
            unit(velmera, "vm_reward_pos_1", 1).put("priceRatio", 0.8);
        });
        // With the backend stopped, the ranking can only come from the local ratios: 1377.5 is
        // rounded to 1378.
        stopBackend();
        load();
        // 1450 x 0.95 = 1377.5 beats 1700 x 0.8 = 1360 and the fixed 800; the price is rounded.
        assertTrue(calls.get(0), calls.get(0).matches("onAdLoad .*unit=vm_rw_u1.*price=1378.0}"));
    }

    @Test
    public void failedBiddingCallFallsBackToTheLocalBestOnlyWhenAllowed() throws Exception {
        // With no backend the bidding call fails, and by default the local best, vm_rw_u2 at 1530,
        // is used.
        stopBackend();
        load();
        assertTrue(calls.get(0), calls.get(0).matches("onAdLoad .*unit=vm_rw_u2.*price=1530.0}"));

        calls.clear();
        // Turning local_bid_on_failure off makes the same failure end in a 503 load failure
        // instead.
        VelmeraTestSupport.useData("velmera", velmera -> velmera.getJSONObject("settings").put("local_bid_on_failure", false));
        VelmeraRewarded ad = load();
        assertTrue(calls.get(0), calls.get(0).startsWith("onAdLoadFail vm_reward_pos_1 503:"));
        assertFalse(ad.isReady());
        // Losers hear the local best (1530) raised by a fifth, with no winner platform.
        assertTrue(logged("loss notice vm_rw_u1 winner=Other price=1836"));
    }

    @Test
    public void unitsThatDoNotFillEndInNoFillAndCannotShow() throws Exception {
        // An empty fills object leaves every unit without material, so the load ends in 204 and
        // the later show fails too.
        VelmeraTestSupport.useData("velmera", velmera -> velmera.put("fills", new JSONObject()));
        VelmeraRewarded ad = load();
        ad.showAd();
        // Waits up to 2000 ms for both the load failure and the show failure.
        await(() -> calls.size() > 1, 2000);
        assertEquals("onAdLoadFail vm_reward_pos_1 204:no fill", calls.get(0));
        assertTrue(calls.get(1).startsWith("onAdDisplayedFailed"));
    }
}
