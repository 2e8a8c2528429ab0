/*
 * Runs the Baidu splash adapter under the WindMill mediation layer against a local backend. It
 * covers a full app launch, two-bidder auctions, direct show events, load failures and the
 * bid-info mapping. Every entry built by entry() names KeptAd as its adapter, so each bidder's
 * SplashAd is captured in ADS in the order the results arrive, and notice() reads what each one
 * heard. The backend is shared by the whole class; restoreAdData resets ad data and ADS after each
 * test. Ad data edits take effect only after useAdData.
 */
package com.velrilio.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.adData;
import static standin.TestSupport.bidResult;
import static standin.TestSupport.loadListener;
import static standin.TestSupport.loggedExactly;
import static standin.TestSupport.text;
import static standin.TestSupport.useAdData;
import static standin.TestSupport.waitAhead;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.SplashAd;
import com.belvozo.yijing.BackendTestSupport;
import com.belvozo.yijing.MainActivity;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;
import standin.TestSupport;

/** The Baidu splash adapter as WindMill drives it: from the app's start, through the auction, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class BaiduSplashTest {
    /** Serves the creatives' images that the SDK caches, and the app's calls. */
    private static BackendServer backend;

    /** Keeps each bidder's ad when the auction's result arrives (a loser is destroyed next). */
    public static class KeptAd extends SplashAdAdapter {
        /**
         * Static, so the adapter instances that WindMill creates from the class name all share it;
         * index order is the order in which notifyBiddingResult was called.
         */
        static final List<SplashAd> ADS = new ArrayList<>();

        @Override
        public void notifyBiddingResult(WMBidResult bidResult) {
            // The ad is read before the parent handles the result, so it is kept whatever the
            // parent does with it next.
            ADS.add((SplashAd) getChannelObject());
            super.notifyBiddingResult(bidResult);
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void restoreAdData() {
        TestSupport.resetAdData();
        // ADS is static, so it must be emptied, or the next test's indexes would point at old ads.
        KeptAd.ADS.clear();
    }

    @Test
    public void splashSlotRoutedToBaiduShowsItsPlaceholderThenCloses() throws Exception {
        // Points the app's wm_splash slot at the Baidu network before the launch reads it.
        TestSupport.routeToNetwork("baidu", "wm_splash");
        ActivityController<MainActivity> controller = BackendTestSupport.launchAcceptingConsent();
        View window = controller.get().getWindow().getDecorView();
        waitAhead(() -> text(window).contains("Baidu splash"));
        // The placeholder's texts in order: title, description and the countdown label starting at
        // 5.
        assertTrue(text(window).contains("Baidu splash\nRead every word on cue\n跳过 5"));

        // Nothing is clicked here, so the close the host logs comes from the splash ending on its
        // own.
        waitAhead(() -> loggedExactly("MainActivity", "splash closed null"));
        assertFalse(text(window).contains("Baidu splash"));
        assertTrue(loggedExactly("MainActivity", "splash closed null"));
        // Takes the activity down so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void auctionNoticesAndTheLastBidReachTheNextRequest() throws Exception {
        JSONObject data = adData();
        JSONObject fills = data.getJSONObject("fills").getJSONObject("baidu");
        // Copies bd_splash_1's fill through a JSON string, so setting ecpm to 2500 leaves the
        // original at 1500.
        fills.put("bd_splash_2", new JSONObject(fills.getJSONObject("bd_splash_1").toString()).put("ecpm", 2500));
        JSONArray entries = new JSONArray().put(entry("bd_splash_1", 1)).put(entry("bd_splash_2", 1));
        data.getJSONObject("windmill").getJSONObject("placements").put("wm_bd_auction", entries);
        useAdData(data);
        // bd_splash_2 wins with 2500 over bd_splash_1's 1500.
        assertEquals("bd_splash_2", load("wm_bd_auction").serverExtra().get("placementId"));
        // The bidders hear the result in their entries' order: bd_splash_1, then bd_splash_2.
        assertEquals("loss:203 {ecpm=2500.0, reason=203, adn=4}", notice(0));
        // The winner's notice carries the runner-up's 1500, while the loser heard the winner's
        // 2500 with reason 203.
        assertEquals("win:1500.0 {ecpm=1500.0}", notice(1));
        // On the first load there is no earlier auction, so the custom extension map is empty, and
        // use_dialog_frame is false without showDownloadDialog.
        assertEquals("{}", KeptAd.ADS.get(1).getRequestParameters().getCustExt().toString());
        assertEquals("{use_dialog_frame=false}", KeptAd.ADS.get(1).getRequestParameters().getExtras().toString());

        // Next load: a floor of 2000 leaves bd_splash_1 unfilled; both requests carry the last bid.
        for (int i = 0; i < 2; i++) {
            // Both entries get a floor of 2000 and showDownloadDialog "1"; the latter shows up
            // below as use_dialog_frame true.
            entries.getJSONObject(i).getJSONObject("extras").put("bidFloor", 2000).put("showDownloadDialog", "1");
        }
        useAdData(data);
        // Cleared so that indexes 0 and 1 refer to this load's bidders.
        KeptAd.ADS.clear();
        assertEquals("2500.0", load("wm_bd_auction").adInfo().geteCPM());
        // bd_splash_1's 1500 is under the 2000 floor, so it loses with 102, the code the table
        // below gives NO_FILL; the winner's notice now carries 2500.
        assertEquals("loss:102 {ecpm=2500.0, reason=102, adn=4}", notice(0));
        assertEquals("win:2500.0 {ecpm=2500.0}", notice(1));
        for (SplashAd ad : KeptAd.ADS) {
            Map<String, String> ext = ad.getRequestParameters().getCustExt();
            // Every request carries the previous auction's record: the network name, the winning
            // 2500 and the earlier 1500 among eight keys.
            assertEquals("baidu 2500.0 1 0 0 1500.0", String.join(" ", ext.get("A"), ext.get("B"), ext.get("C"),
                    ext.get("S"), ext.get("D"), ext.get("I")));
            assertEquals(String.valueOf(ext), 8, ext.size());
            assertEquals("true", ad.getRequestParameters().getExtras().get("use_dialog_frame"));
        }
    }

    @Test
    public void shownSplashReportsClickAndSkipThenCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        // Two passes with a fresh container: the first clicks the placeholder, the second clicks
        // its counter child at index 1.
        for (int skip = 0; skip < 2; skip++) {
            FrameLayout container = new FrameLayout(activity);
            activity.setContentView(container);
            events.clear();
            // The consumer shows the winner in the container as soon as it loads.
            load("wm_splash_baidu", events, slot -> ((WMCustomSplashAdapter) slot.adapter()).showAd(container, slot.serverExtra()));
            waitAhead(() -> events.contains(Mediation.SHOW));
            // The placeholder clicks through; its counter skips.
            ViewGroup placeholder = (ViewGroup) container.getChildAt(0);
            (skip == 0 ? placeholder : placeholder.getChildAt(1)).performClick();
            // Drains the main looper, so events queued by the click reach the list before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(Mediation.SHOW, skip == 0 ? Mediation.CLICK : Mediation.SKIP, Mediation.CLOSE), events);
            // Closing removes the placeholder from the container.
            assertEquals(0, container.getChildCount());
        }
    }

    @Test
    public void noFillBlankIdAndFailedCacheFailTheLoad() throws Exception {
        JSONObject data = adData();
        // The image path is not served, so caching this creative fails and the load ends in
        // onAdCacheFailed.
        data.getJSONObject("fills").getJSONObject("baidu").put("bd_broken", new JSONObject()
                .put("ecpm", 900).put("title", "Broken").put("image", "{server}/ad/img/missing.png"));
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        placements.put("wm_bd_nofill", new JSONArray().put(entry("bd_unknown", 0)));
        placements.put("wm_bd_blank", new JSONArray().put(entry("", 0)));
        placements.put("wm_bd_broken", new JSONArray().put(entry("bd_broken", 0)));
        useAdData(data);
        List<String> events = new ArrayList<>();
        for (String placement : new String[]{"wm_bd_nofill", "wm_bd_blank", "wm_bd_broken"}) {
            // All three loads start before the wait, which ends at three events, each expected to
            // be a failure message.
            load(placement, events, slot -> events.add("filled"));
        }
        waitAhead(() -> events.size() == 3);
        String all = String.join("\n", events);
        assertEquals(all, 3, events.size());
        // Messages are matched by content, not position, because the three loads can finish in any
        // order.
        assertTrue(all, all.contains("no fill for adPlaceId bd_unknown"));
        assertTrue(all, all.contains("传入的渠道代码位等参数为空"));
        assertTrue(all, all.contains("onAdCacheFailed"));
    }

    @Test
    public void bidInfoMapAndLossReasonCodes() {
        // A win reports the second price when it is lower (12 under 15), and its own price when
        // the second is higher (18) or absent.
        assertEquals("{ecpm=12}", AdapterProxy.castBiddingInfo(bidResult(true, "15", "12", null, 0, 1)).toString());
        assertEquals("{ecpm=15}", AdapterProxy.castBiddingInfo(bidResult(true, "15", "18", null, 0, 1)).toString());
        assertEquals("{ecpm=15}", AdapterProxy.castBiddingInfo(bidResult(true, "15", null, null, 0, 1)).toString());
        // A loss reports the winning price 30; with a last argument of 0 it carries reason 900 and
        // adn 2.
        assertEquals("{ecpm=30, reason=900, adn=2}", AdapterProxy.castBiddingInfo(bidResult(false, "30", "5", null, 0, 0)).toString());
        Object[][] codes = {
                {WMBidResult.LoseReason.BID_FAIL, "203"}, {WMBidResult.LoseReason.LOW_FLOOR_PRICE, "100"},
                {WMBidResult.LoseReason.TIMEOUT, "101"}, {WMBidResult.LoseReason.NO_FILL, "102"},
                {WMBidResult.LoseReason.CACHE_EXPIRED, "202"}, {WMBidResult.LoseReason.OTHER, "900"},
        };
        // Each lose reason maps to its own code, and all of them give adn 4 when the last argument
        // is 2.
        for (Object[] code : codes) {
            Map<String, Object> info = AdapterProxy.castBiddingInfo(bidResult(false, "30", "5", (WMBidResult.LoseReason) code[0], 0, 2));
            assertEquals(String.valueOf(code[0]), code[1], info.get("reason"));
            assertEquals("4", info.get("adn"));
        }
    }

    /** Loads the placement: events gets the load error or the winner's events; onLoaded gets the winner. */
    private static void load(String placementId, List<String> events, Consumer<Mediation.Slot> onLoaded) {
        // Each load gets its own activity; the listener turns each error into its message in
        // events.
        Mediation.load(Robolectric.buildActivity(Activity.class).setup().get(), placementId,
                WMCustomSplashAdapter.class, null, loadListener(events, WindMillError::getMessage, onLoaded));
    }

    private static Mediation.Slot load(String placementId) throws Exception {
        List<String> events = new ArrayList<>();
        Mediation.Slot[] winner = new Mediation.Slot[1];
        load(placementId, events, slot -> winner[0] = slot);
        // Ends when a winner arrives or an error is recorded; the assert then requires that no
        // error came.
        waitAhead(() -> winner[0] != null || !events.isEmpty());
        assertEquals("[]", events.toString());
        return winner[0];
    }

    private static String notice(int bidder) {
        SplashAd ad = KeptAd.ADS.get(bidder);
        // The bidding notice and its info map, as recorded on the SDK's ad.
        return ad.getBiddingNotice() + " " + ad.getBiddingNoticeInfo();
    }

    private static JSONObject entry(String placementId, int biddingType) throws Exception {
        // Naming KeptAd as the adapter class is what fills ADS.
        return TestSupport.entry("baidu", KeptAd.class.getName(), biddingType, placementId);
    }
}
