/*
 * Routes the fullscreen placements to their _ly entries in a copy of the ad data, installs that
 * copy and launches MainActivity. The tests then wait on the main looper for screens, MainActivity
 * log lines, "WindMill" events and backend revenue reports. Ad views are found by kind and text in
 * the decor view or the native host, and a click on one must show up under the "WindMill" tag as
 * an event from ly with the placement id. A native slot's ad object is read out of AdManager by
 * reflection to check express views and bid notices.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.adData;
import static standin.TestSupport.find;
import static standin.TestSupport.logged;
import static standin.TestSupport.loggedExactly;
import static standin.TestSupport.useAdData;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.leyou.sdk.ads.api.FeedAd;
import com.velrilio.ly.compat.v4.LyNativeAdDataV4;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdData;

/**
 * MainActivity's AdManager with its WindMill placements routed to the LY adapters: wm_splash,
 * wm_interstitial and wm_reward hold their LY entries; the home and secondary native placements
 * start with LY (unified feed ad and express ad) in the ad data as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class LyAdsTest extends BackendTestSupport {
    /** Launches the app with the fullscreen placements on LY, splashId as the LY splash's id. */
    private void launch(String splashId, String interstitialId) throws Exception {
        // Routing is installed before launchApp so the splash requested at start-up already uses
        // it.
        JSONObject data = adData();
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        route(placements, "wm_splash", splashId);
        route(placements, "wm_interstitial", interstitialId);
        route(placements, "wm_reward", "ly_reward_1");
        useAdData(data);
        launchApp();
    }

    private static void route(JSONObject placements, String placement, String lyId) throws Exception {
        // Rebuilding the array from its text gives a separate copy, so setting the id changes the
        // routed placement only and leaves the placement's _ly array as it was.
        JSONArray entries = new JSONArray(placements.getJSONArray(placement + "_ly").toString());
        // Only the first entry gets the id, and getJSONArray throws if the _ly array is missing.
        entries.getJSONObject(0).getJSONObject("extras").put("placementId", lyId);
        placements.put(placement, entries);
    }

    private JSONObject revenue(String ritType) {
        // Returns the first kept report of that type in the backend's order, or null while none
        // has arrived.
        for (JSONObject kept : backend.revenueReports()) {
            if (ritType.equals(kept.optJSONObject("report").optString("ritType"))) {
                return kept.optJSONObject("report");
            }
        }
        return null;
    }

    private View screen(Class<? extends View> kind, String text) {
        return find(activity.getWindow().getDecorView(), kind, text);
    }

    private LyNativeAdDataV4 nativeAd(String slotCode) throws Exception {
        return (LyNativeAdDataV4) AdTestSupport.nativeAd(activity.adManager, slotCode);
    }

    @Test
    public void splashShowsWithItsBidPriceTakesAClickAndClosesByItself() throws Exception {
        launch("ly_splash_1", "ly_inter_1");
        BackendTestSupport.waitUntil(() -> screen(TextView.class, "LY splash") != null);
        // There is one click and no close, so the splash must end on its own after it.
        screen(TextView.class, "LY splash").performClick();
        // Both conditions are awaited because the revenue report can reach the backend after the
        // close is logged.
        BackendTestSupport.waitUntil(() -> loggedExactly("MainActivity", "splash closed null") && revenue("Splash") != null);
        assertTrue(loggedExactly("MainActivity", "splash closed null"));
        assertTrue(logged("WindMill", "event click from ly/ly_splash_1"));
        JSONObject report = revenue("Splash");
        assertEquals("ly_splash_1", report.getString("adnSlotId"));
        // ecpmRaw is the bid price the splash was shown with.
        assertEquals(1400, report.getInt("ecpmRaw"));
        assertEquals(null, screen(TextView.class, "LY splash"));
    }

    @Test
    public void noFillAndBlankIdEndAsNoFillThroughLyErrors() throws Exception {
        // ly_splash_missing gets no fill and a blank id is rejected, and both requests end as
        // NO_FILL. The "WindMill" log keeps the error codes 40004 and 40001.
        launch("ly_splash_missing", " ");
        activity.adManager.requestAd("inter", AdSlots.INTERSTITIAL, null, null);
        BackendTestSupport.waitUntil(() -> loggedExactly("MainActivity", "splash unavailable NO_FILL")
                && loggedExactly("MainActivity", "inter unavailable NO_FILL"));
        assertTrue(loggedExactly("MainActivity", "splash unavailable NO_FILL"));
        assertTrue(loggedExactly("MainActivity", "inter unavailable NO_FILL"));
        assertTrue(logged("WindMill", "40004: no ad for code id ly_splash_missing"));
        assertTrue(logged("WindMill", "40001: code id is empty"));
    }

    @Test
    public void interstitialCoversTheScreenTakesAClickAndCloses() throws Exception {
        launch("ly_splash_1", "ly_inter_1");
        activity.adManager.requestAd("inter", AdSlots.INTERSTITIAL, null, null);
        BackendTestSupport.waitUntil(() -> screen(TextView.class, "LY interstitial") != null);
        View page = screen(TextView.class, "LY interstitial");
        // A MATCH_PARENT height is what makes the page cover the screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);
        // This is checked while the page is up, before the click ends it.
        assertTrue(activity.adManager.isFullScreenShowing());
        page.performClick();
        BackendTestSupport.waitUntil(() -> loggedExactly("MainActivity", "inter closed null") && revenue("Interstitial") != null);
        assertTrue(logged("WindMill", "event click from ly/ly_inter_1"));
        assertEquals("ly_inter_1", revenue("Interstitial").getString("adnSlotId"));
        assertEquals(null, screen(TextView.class, "LY interstitial"));
    }

    @Test
    public void rewardedVideoCompletesGrantsTheRewardAndCloses() throws Exception {
        launch("ly_splash_1", "ly_inter_1");
        activity.adManager.requestAd("reward", AdSlots.REWARDED, null, null);
        // No click is made: the video completes on its own and the reward follows.
        BackendTestSupport.waitUntil(() -> loggedExactly("MainActivity", "reward rewarded null"));
        assertTrue(loggedExactly("MainActivity", "reward rewarded null"));
        assertTrue(logged("WindMill", "event complete from ly/ly_reward_1"));
        // The reward page must be gone after the close.
        assertEquals(null, screen(TextView.class, "LY reward"));
    }

    @Test
    public void homeSlotShowsTheUnifiedCardWithItsImageAndWinsTheBid() throws Exception {
        launch("ly_splash_1", "ly_inter_1");
        // This also waits for the image drawable, which can arrive after the shown event.
        BackendTestSupport.waitUntil(() -> loggedExactly("MainActivity", "home_native shown null")
                && ((ImageView) find(activity.adManager.getNativeHost(), ImageView.class, null)).getDrawable() != null);
        View host = activity.adManager.getNativeHost();
        assertNotNull(find(host, TextView.class, "LY native card"));
        assertNotNull(find(host, TextView.class, "Templates for every talk"));
        assertNotNull(((ImageView) find(host, ImageView.class, null)).getDrawable());
        // Clicking the call-to-action button must reach "WindMill" as a click from the native
        // placement.
        find(host, Button.class, "Try it").performClick();
        BackendTestSupport.waitUntil(() -> logged("WindMill", "event click from ly/ly_native_1"));
        assertTrue(logged("WindMill", "event click from ly/ly_native_1"));

        // The ad object behind the home slot holds the bid notices the SDK received.
        FeedAd feedAd = nativeAd(AdSlots.HOME_NATIVE).getLyFeedAd();
        // The LY bid (1600) beat AdGain's: the win notice carries that second price.
        assertEquals(List.of("win " + AdData.fill("adgain", "ag_native_1").getInt("ecpm")), feedAd.getBidNotices());
    }

    @Test
    public void secondarySlotShowsTheExpressViewOfTheSdk() throws Exception {
        launch("ly_splash_1", "ly_inter_1");
        BackendTestSupport.waitUntil(() -> loggedExactly("MainActivity", "secondary_native shown null"));
        LyNativeAdDataV4 data = nativeAd(AdSlots.SECONDARY_NATIVE);
        // The secondary slot's ad is an express ad, drawn by the SDK rather than filled into the
        // app's own card.
        assertTrue(data.isExpressAd());
        View express = data.getExpressAdView();
        assertNotNull(find(express, TextView.class, "LY express\nA feed ad drawn by the SDK"));
        // Being attached to the window shows AdManager put the SDK's view on screen, and having no
        // Button shows the app's card layout was not used.
        assertTrue(express.isAttachedToWindow());
        assertEquals(null, find(express, Button.class, null));
        find(express, TextView.class, "LY express\nA feed ad drawn by the SDK").performClick();
        BackendTestSupport.waitUntil(() -> logged("WindMill", "event click from ly/ly_native_express_1"));
        assertTrue(logged("WindMill", "event click from ly/ly_native_express_1"));
    }
}
