package com.velrilio.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mobads.sdk.api.SplashAd;
import com.belvozo.yijing.MainActivity;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;
import standin.AdData;

/** The Baidu splash adapter as WindMill drives it: from the app's start, through the auction, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class BaiduSplashTest {
    /** Serves the creatives' images that the SDK caches, and the app's calls. */
    private static BackendServer backend;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Keeps each bidder's ad when the auction's result arrives (a loser is destroyed next). */
    public static class KeptAd extends SplashAdAdapter {
        static final List<SplashAd> ADS = new ArrayList<>();

        @Override
        public void notifyBiddingResult(WMBidResult bidResult) {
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
        System.clearProperty(AdData.FILE_PROPERTY);
        KeptAd.ADS.clear();
    }

    @Test
    public void splashSlotRoutedToBaiduShowsItsPlaceholderThenCloses() throws Exception {
        JSONObject data = adData();
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        placements.put("wm_splash", placements.getJSONArray("wm_splash_baidu"));
        use(data);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View window = controller.get().getWindow().getDecorView();
        waitUntil(() -> text(window).contains("Baidu splash"));
        assertTrue(text(window).contains("Baidu splash\nRead every word on cue\n跳过 5"));

        waitUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals("splash closed null")));
        assertFalse(text(window).contains("Baidu splash"));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals("splash closed null")));
        controller.pause().stop().destroy();
    }

    @Test
    public void auctionNoticesAndTheLastBidReachTheNextRequest() throws Exception {
        JSONObject data = adData();
        JSONObject fills = data.getJSONObject("fills").getJSONObject("baidu");
        fills.put("bd_splash_2", new JSONObject(fills.getJSONObject("bd_splash_1").toString()).put("ecpm", 2500));
        JSONArray entries = new JSONArray().put(entry("bd_splash_1", 1)).put(entry("bd_splash_2", 1));
        data.getJSONObject("windmill").getJSONObject("placements").put("wm_bd_auction", entries);
        use(data);
        assertEquals("bd_splash_2", load("wm_bd_auction").serverExtra().get("placementId"));
        // The bidders hear the result in their entries' order: bd_splash_1, then bd_splash_2.
        assertEquals("loss:203 {ecpm=2500.0, reason=203, adn=4}", notice(0));
        assertEquals("win:1500.0 {ecpm=1500.0}", notice(1));
        assertEquals("{}", KeptAd.ADS.get(1).getRequestParameters().getCustExt().toString());
        assertEquals("{use_dialog_frame=false}", KeptAd.ADS.get(1).getRequestParameters().getExtras().toString());

        // Next load: a floor of 2000 leaves bd_splash_1 unfilled; both requests carry the last bid.
        for (int i = 0; i < 2; i++) {
            entries.getJSONObject(i).getJSONObject("extras").put("bidFloor", 2000).put("showDownloadDialog", "1");
        }
        use(data);
        KeptAd.ADS.clear();
        assertEquals("2500.0", load("wm_bd_auction").adInfo().geteCPM());
        assertEquals("loss:102 {ecpm=2500.0, reason=102, adn=4}", notice(0));
        assertEquals("win:2500.0 {ecpm=2500.0}", notice(1));
        for (SplashAd ad : KeptAd.ADS) {
            Map<String, String> ext = ad.getRequestParameters().getCustExt();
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
        for (int skip = 0; skip < 2; skip++) {
            FrameLayout container = new FrameLayout(activity);
            activity.setContentView(container);
            events.clear();
            load("wm_splash_baidu", events, slot -> ((WMCustomSplashAdapter) slot.adapter()).showAd(container, slot.serverExtra()));
            waitUntil(() -> events.contains(Mediation.SHOW));
            // The placeholder clicks through; its counter skips.
            ViewGroup placeholder = (ViewGroup) container.getChildAt(0);
            (skip == 0 ? placeholder : placeholder.getChildAt(1)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(Mediation.SHOW, skip == 0 ? Mediation.CLICK : Mediation.SKIP, Mediation.CLOSE), events);
            assertEquals(0, container.getChildCount());
        }
    }

    @Test
    public void noFillBlankIdAndFailedCacheFailTheLoad() throws Exception {
        JSONObject data = adData();
        data.getJSONObject("fills").getJSONObject("baidu").put("bd_broken", new JSONObject()
                .put("ecpm", 900).put("title", "Broken").put("image", "{server}/ad/img/missing.png"));
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        placements.put("wm_bd_nofill", new JSONArray().put(entry("bd_unknown", 0)));
        placements.put("wm_bd_blank", new JSONArray().put(entry("", 0)));
        placements.put("wm_bd_broken", new JSONArray().put(entry("bd_broken", 0)));
        use(data);
        List<String> events = new ArrayList<>();
        for (String placement : new String[]{"wm_bd_nofill", "wm_bd_blank", "wm_bd_broken"}) {
            load(placement, events, slot -> events.add("filled"));
        }
        waitUntil(() -> events.size() == 3);
        String all = String.join("\n", events);
        assertEquals(all, 3, events.size());
        assertTrue(all, all.contains("no fill for adPlaceId bd_unknown"));
        assertTrue(all, all.contains("传入的渠道代码位等参数为空"));
        assertTrue(all, all.contains("onAdCacheFailed"));
    }

    @Test
    public void bidInfoMapAndLossReasonCodes() {
        assertEquals("{ecpm=12}", AdapterProxy.castBiddingInfo(result(true, "15", "12", null, 1)).toString());
        assertEquals("{ecpm=15}", AdapterProxy.castBiddingInfo(result(true, "15", "18", null, 1)).toString());
        assertEquals("{ecpm=15}", AdapterProxy.castBiddingInfo(result(true, "15", null, null, 1)).toString());
        assertEquals("{ecpm=30, reason=900, adn=2}", AdapterProxy.castBiddingInfo(result(false, "30", "5", null, 0)).toString());
        Object[][] codes = {
                {WMBidResult.LoseReason.BID_FAIL, "203"}, {WMBidResult.LoseReason.LOW_FLOOR_PRICE, "100"},
                {WMBidResult.LoseReason.TIMEOUT, "101"}, {WMBidResult.LoseReason.NO_FILL, "102"},
                {WMBidResult.LoseReason.CACHE_EXPIRED, "202"}, {WMBidResult.LoseReason.OTHER, "900"},
        };
        for (Object[] code : codes) {
            Map<String, Object> info = AdapterProxy.castBiddingInfo(result(false, "30", "5", (WMBidResult.LoseReason) code[0], 2));
            assertEquals(String.valueOf(code[0]), code[1], info.get("reason"));
            assertEquals("4", info.get("adn"));
        }
    }

    /** Loads the placement: events gets the load error or the winner's events; onLoaded gets the winner. */
    private static void load(String placementId, List<String> events, Consumer<Mediation.Slot> onLoaded) {
        Mediation.load(Robolectric.buildActivity(Activity.class).setup().get(), placementId,
                WMCustomSplashAdapter.class, null, new Mediation.Listener() {
                    @Override
                    public void onLoaded(Mediation.Slot winner) {
                        onLoaded.accept(winner);
                    }

                    @Override
                    public void onLoadFailed(WindMillError error) {
                        events.add(error.getMessage());
                    }

                    @Override
                    public void onAdEvent(String event, Object arg, Mediation.Slot winner) {
                        events.add(event);
                    }
                });
    }

    private static Mediation.Slot load(String placementId) throws Exception {
        List<String> events = new ArrayList<>();
        Mediation.Slot[] winner = new Mediation.Slot[1];
        load(placementId, events, slot -> winner[0] = slot);
        waitUntil(() -> winner[0] != null || !events.isEmpty());
        assertEquals("[]", events.toString());
        return winner[0];
    }

    private static String notice(int bidder) {
        SplashAd ad = KeptAd.ADS.get(bidder);
        return ad.getBiddingNotice() + " " + ad.getBiddingNoticeInfo();
    }

    private static WMBidResult result(boolean win, String winEcpm, String lossEcpm, WMBidResult.LoseReason reason, int bidType) {
        WMBidResult result = new WMBidResult();
        result.isWin = win;
        result.winEcpm = winEcpm;
        result.lossEcpm = lossEcpm;
        result.loseReason = reason;
        result.bidType = bidType;
        return result;
    }

    private static JSONObject entry(String placementId, int biddingType) throws Exception {
        return new JSONObject().put("network", "baidu").put("adapter", KeptAd.class.getName())
                .put("biddingType", biddingType).put("extras", new JSONObject().put("placementId", placementId));
    }

    private static JSONObject adData() throws Exception {
        System.clearProperty(AdData.FILE_PROPERTY);
        return new JSONObject(AdData.root().toString());
    }

    /** Routes the ad stand-ins to a modified copy of the ad data. */
    private void use(JSONObject data) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(AdData.FILE_PROPERTY, file.getPath());
    }

    /** All text under view, one line per TextView. */
    private static String text(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Main-looper work with simulated time running ahead of real time (about 20 s of it at most). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
