/*
 * Runs the CSJ splash adapter under WindMill. It covers an app launch against a local backend with
 * a revenue report, direct show and click events, a two-bidder auction, a server-bidding entry and
 * load failures. It also maps WindMill bid results to CSJ's win and loss callbacks. Every entry
 * from entry() names KeptAd, so ADS holds each bidder's CSJSplashAd once the results arrive.
 * load() can show the winner in a container and returns null when only an error came. revenue()
 * scans the backend's reports for the csj_splash_1 slot, and restoreAdData clears data and ADS
 * after every test.
 */
package com.velrilio.csj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.adData;
import static standin.TestSupport.bidResult;
import static standin.TestSupport.findStartingWith;
import static standin.TestSupport.loadListener;
import static standin.TestSupport.loggedExactly;
import static standin.TestSupport.useAdData;
import static standin.TestSupport.waitAhead;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvozo.yijing.BackendTestSupport;
import com.belvozo.yijing.MainActivity;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;
import standin.TestSupport;

/** The CSJ splash adapter as WindMill drives it: from the app's start, through the auction, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class CsjSplashTest {
    /** Keeps its ad when the auction's result arrives (a loser is destroyed next). */
    public static class KeptAd extends SplashAdAdapter {
        /**
         * Static, because WindMill creates the adapters from the class name; it is cleared after
         * each test.
         */
        static final List<CSJSplashAd> ADS = new ArrayList<>();

        @Override
        public void notifyBiddingResult(WMBidResult bidResult) {
            ADS.add((CSJSplashAd) getChannelObject());
            super.notifyBiddingResult(bidResult);
        }
    }

    @After
    public void restoreAdData() {
        TestSupport.resetAdData();
        KeptAd.ADS.clear();
    }

    @Test
    public void splashSlotRoutedToCsjShowsItsPlaceholderThenCloses() throws Exception {
        TestSupport.routeToNetwork("csj", "wm_splash");
        // Started in this test only and stopped in finally, so a failing assert does not leave it
        // running.
        BackendServer backend = BackendServer.start();
        try {
            ActivityController<MainActivity> controller = BackendTestSupport.launchAcceptingConsent();
            View window = controller.get().getWindow().getDecorView();
            waitAhead(() -> findStartingWith(window, "CSJ splash") != null);
            assertTrue(findStartingWith(window, "CSJ splash").isShown());
            // The countdown ends it; the host reports the shown ad at its bid price.
            waitAhead(() -> loggedExactly("MainActivity", "splash closed null") && revenue(backend) != null);
            assertTrue(loggedExactly("MainActivity", "splash closed null"));
            assertNull(findStartingWith(window, "CSJ splash"));
            JSONObject report = revenue(backend);
            // The report carries csj_splash_1's fill price of 1800 for the host's wm_splash slot.
            assertEquals(1800, report.getDouble("ecpmRaw"), 0.001);
            assertEquals("wm_splash", report.getString("mediationRitId"));
            controller.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }

    @Test
    public void shownSplashReportsShowClickAndSkip() throws Exception {
        Activity activity = activity();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        List<String> events = new ArrayList<>();
        // load shows the winner in the container at once, so SHOW is the first event.
        Mediation.Slot winner = load("wm_splash_csj", events, container);
        waitAhead(() -> events.contains(Mediation.SHOW));
        assertEquals("1800", winner.adInfo().geteCPM());
        ViewGroup splash = (ViewGroup) container.getChildAt(0);
        assertEquals("CSJ splash\nTeleprompter pro tips", ((TextView) splash.getChildAt(0)).getText().toString());
        // Clicking child 0, the text, gives CLICK; clicking child 1 closes the splash, and no SKIP
        // is reported.
        splash.getChildAt(0).performClick();
        splash.getChildAt(1).performClick();
        // Drains the main looper, so queued callbacks reach events before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Mediation.SHOW, Mediation.CLICK, Mediation.CLOSE), events);
    }

    @Test
    public void auctionWinAndLossReachTheirAds() throws Exception {
        JSONObject data = adData();
        JSONObject fills = data.getJSONObject("fills").getJSONObject("csj");
        // A copy of csj_splash_1's fill at 2500 lets csj_splash_2 outbid its 1800.
        fills.put("csj_splash_2", new JSONObject(fills.getJSONObject("csj_splash_1").toString()).put("ecpm", 2500));
        data.getJSONObject("windmill").getJSONObject("placements").put("wm_csj_auction", new JSONArray()
                .put(entry("csj_splash_1", 1)).put(entry("csj_splash_2", 1)));
        useAdData(data);
        Mediation.Slot winner = load("wm_csj_auction", new ArrayList<>(), null);
        assertEquals("csj_splash_2", winner.serverExtra().get("placementId"));
        List<String> notices = new ArrayList<>();
        for (CSJSplashAd ad : KeptAd.ADS) {
            notices.addAll(ad.getBidNotices());
        }
        // Sorted, so the check does not depend on which ad heard its notice first.
        Collections.sort(notices);
        // CSJ's own channel has no code of its own in the loss notice.
        assertEquals(List.of("loss 2500.0 102 null", "win 1800.0"), notices);
    }

    @Test
    public void serverBiddingEntryGetsTheSdkTokenAndBadSlotsFail() throws Exception {
        JSONObject data = adData();
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        placements.put("wm_csj_s2s", new JSONArray().put(entry("csj_splash_1", 2)));
        placements.put("wm_csj_nofill", new JSONArray().put(entry("csj_unknown", 0)));
        placements.put("wm_csj_blank", new JSONArray().put(entry("", 0)));
        useAdData(data);
        List<String> events = new ArrayList<>();
        // Bidding type 2 makes the loaded slot carry the SDK's bidding token in serverExtra; only
        // its length is checked.
        assertTrue(String.valueOf(load("wm_csj_s2s", events, null).serverExtra().get("token")).length() > 20);
        // A blank placementId yields no token.
        assertNull(AdapterProxy.getBiddingToken(activity(), null, new HashMap<>(Map.of("placementId", ""))));
        assertNull(load("wm_csj_nofill", events, null));
        assertNull(load("wm_csj_blank", events, null));
        // Errors come in the order of the loads, because each load waits for its own outcome.
        assertTrue(events.get(0), events.get(0).contains("(20001: no ad for csj_unknown"));
        assertTrue(events.get(1), events.get(1).contains("传入的渠道代码位等参数为空"));
    }

    @Test
    public void lossAndWinNoticesFollowCsjCodes() {
        List<String> heard = new ArrayList<>();
        BidResultCallback callback = new BidResultCallback() {
            @Override
            public void win(Double ecpm) {
                heard.add("win " + ecpm);
            }

            @Override
            public void loss(Double ecpm, String lossReason, String winAdn) {
                heard.add("loss " + ecpm + " " + lossReason + " " + winAdn);
            }
        };
        // Each row holds the lose reason, the int passed to bidResult and the expected line; the
        // int becomes the winning network's name, and NO_FILL with 22 gives null for reason and
        // network.
        Object[][] cases = {
                {WMBidResult.LoseReason.OTHER, 21, "loss 30.5 1 bqt"},
                {WMBidResult.LoseReason.TIMEOUT, 16, "loss 30.5 2 ylh"},
                {WMBidResult.LoseReason.LOW_FLOOR_PRICE, 19, "loss 30.5 100 kuai"},
                {WMBidResult.LoseReason.BID_FAIL, 11, "loss 30.5 102 admob"},
                {WMBidResult.LoseReason.CACHE_EXPIRED, 5, "loss 30.5 201 applovin"},
                {WMBidResult.LoseReason.NO_FILL, 22, "loss 30.5 null null"},
                {null, 15, "loss 30.5 null fan"},
        };
        for (Object[] c : cases) {
            heard.clear();
            // The winning price 30.5 becomes the loss's ecpm; the second price of 1 plays no part
            // in a loss.
            AdapterProxy.notifyBiddingResult(bidResult(false, "30.5", "1", (WMBidResult.LoseReason) c[0], (int) c[1], 0), callback);
            assertEquals(List.of((String) c[2]), heard);
        }
        heard.clear();
        // The winner settles at the runner-up's price; a loss without a winning price passes null.
        AdapterProxy.notifyBiddingResult(bidResult(true, "900", "700", null, 13, 0), callback);
        AdapterProxy.notifyBiddingResult(bidResult(false, null, "700", WMBidResult.LoseReason.BID_FAIL, 7, 0), callback);
        assertEquals(List.of("win 700.0", "loss null 102 is"), heard);
        try {
            // A win with no second price makes the static helper throw NullPointerException.
            AdapterProxy.notifyBiddingResult(bidResult(true, "900", null, null, 13, 0), callback);
            throw new AssertionError("a win without a price must not pass");
        } catch (NullPointerException expected) {
            // The adapter's own notifyBiddingResult swallows it.
            new SplashAdAdapter().notifyBiddingResult(bidResult(true, "900", null, null, 13, 0));
        }
    }

    @Test
    public void reasonIsTheFirstNumberAfterReasonColon() {
        // Spaces after the first "reason:" are skipped but a tab is not, so the tab case and null
        // both give an empty string.
        assertEquals("112", AdapterProxy.getReason("code 40025, reason:  112 reason:7"));
        assertEquals("", AdapterProxy.getReason("reason:\t5"));
        assertEquals("", AdapterProxy.getReason(null));
    }

    /** Loads a placement as WindMill's splash does, showing the winner in container when one is given. */
    private static Mediation.Slot load(String placementId, List<String> events, ViewGroup container) throws Exception {
        Mediation.Slot[] winner = new Mediation.Slot[1];
        // Counts the events already present, so an error from this load is told apart from earlier
        // ones.
        int before = events.size();
        Mediation.load(activity(), placementId, WMCustomSplashAdapter.class, null,
                loadListener(events, WindMillError::getMessage, slot -> {
                    winner[0] = slot;
                    if (container != null) {
                        ((WMCustomSplashAdapter) slot.adapter()).showAd(container, slot.serverExtra());
                    }
                }));
        // Returns null when the load ended with an error rather than a winner.
        waitAhead(() -> winner[0] != null || events.size() > before);
        return winner[0];
    }

    private static JSONObject entry(String placementId, int biddingType) throws Exception {
        return TestSupport.entry("csj", KeptAd.class.getName(), biddingType, placementId);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static JSONObject revenue(BackendServer backend) {
        // Returns the first report for csj_splash_1, or null while none has arrived, which is what
        // the wait polls for.
        for (JSONObject kept : backend.revenueReports()) {
            JSONObject report = kept.optJSONObject("report");
            if (report != null && "csj_splash_1".equals(report.optString("adnSlotId"))) {
                return report;
            }
        }
        return null;
    }
}
