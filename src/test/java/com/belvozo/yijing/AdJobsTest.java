/*
 * Runs each of AdManager's ad jobs on a running MainActivity, with dispatch answered by the
 * backend and ads served through WindMill's network adapters. Startup shows the splash in its host
 * view, then the home native card and the express view, and each shown ad is reported to the
 * backend. Interstitial and rewarded requests must end with one terminal event and a report.
 * Closing a rewarded video early must end not rewarded. A splash must end expired outside its
 * allowed window, and end no-fill when every platform is unfilled.
 */
package com.belvozo.yijing;

import static com.belvozo.yijing.AdTestSupport.ended;
import static com.belvozo.yijing.AdTestSupport.events;
import static com.belvozo.yijing.AdTestSupport.reports;
import static com.belvozo.yijing.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.adData;
import static standin.TestSupport.entry;
import static standin.TestSupport.find;
import static standin.TestSupport.routePlacements;
import static standin.TestSupport.text;
import static standin.TestSupport.useAdData;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each ad job of MainActivity's AdManager, dispatch coming from the backend stand-in and the ads
 * from the WindMill stand-in hosting the network adapters.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest extends BackendTestSupport {
    @Before
    public void start() {
        launchApp();
    }

    @Test
    public void startShowsTheSplashInItsWindowThenTheNativeCardAndTheExpressView() throws Exception {
        // The splash host is the second child of the activity's root layout, and the test reads
        // its text while the splash is on screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup splashHost = (ViewGroup) root.getChildAt(1);
        StringBuilder splashText = new StringBuilder();
        // The text is captured inside the wait, at the moment the splash appears, because the
        // splash closes and is hidden before the later checks run.
        waitFor(() -> splashHost.getChildCount() > 0 && splashText.append(text(splashHost)).length() > 0);
        // The client bidding of wm_splash: CSJ (1800) outbids Baidu (1500).
        assertTrue(splashText.toString(), splashText.toString().contains("CSJ splash"));

        waitFor(() -> ended("splash") && ended("home_native") && ended("secondary_native"));
        assertEquals(List.of("closed null"), events("splash"));
        // After the splash closes, its host is hidden.
        assertEquals(View.GONE, splashHost.getVisibility());
        assertEquals(List.of("ready null", "shown null"), events("home_native"));
        assertEquals(List.of("ready null", "shown null"), events("secondary_native"));

        View card = activity.adManager.getNativeHost();
        String cardText = text(card);
        // The card shows the ad's title, description and CTA text, along with an ad label.
        for (String part : new String[]{"LY native card", "Templates for every talk", "Try it", "广告"}) {
            assertTrue(cardText, cardText.contains(part));
        }
        ImageView image = find(card, ImageView.class, null);
        assertNotNull("no card image", image);
        // The card image loads from the backend asynchronously, so the test waits for its
        // drawable.
        waitFor(() -> image.getDrawable() != null);
        assertNotNull("card image not loaded from the backend", image.getDrawable());
        // The express ad lives outside the native host, so its text is searched in the whole
        // window.
        assertTrue(text(activity.getWindow().getDecorView()).contains("LY express"));

        // Three reports are expected: the splash and the two natives.
        waitFor(() -> reports(backend, activity).size() >= 3);
        List<JSONObject> reports = reports(backend, activity);
        JSONObject splash = reports.stream().filter(r -> "Splash".equals(r.optString("ritType"))).findFirst().orElse(null);
        assertNotNull(reports.toString(), splash);
        assertEquals("wm_splash", splash.getString("mediationRitId"));
        assertEquals("csj_splash_1", splash.getString("adnSlotId"));
        // The raw eCPM reported is the winning CSJ price of 1800.
        assertEquals(1800, splash.getInt("ecpmRaw"));
        assertEquals(1, splash.getInt("biddingType"));
        // Each of the two native ads is reported exactly once.
        assertEquals(2, reports.stream().filter(r -> "Native".equals(r.optString("ritType"))).count());
    }

    @Test
    public void interstitialShowsFullScreenThenCloses() throws Exception {
        waitFor(() -> ended("splash"));
        activity.adManager.requestAd("inter", AdSlots.INTERSTITIAL, null, null);
        // The interstitial must cover the screen before it closes.
        waitFor(() -> activity.adManager.isFullScreenShowing());
        assertTrue("interstitial never covered the screen", activity.adManager.isFullScreenShowing());
        waitFor(() -> ended("inter"));
        assertEquals(List.of("closed null"), events("inter"));
        waitFor(() -> reports(backend, activity).stream().anyMatch(r -> "Interstitial".equals(r.optString("ritType"))));
        assertTrue(reports(backend, activity).stream().anyMatch(r -> "Interstitial".equals(r.optString("ritType"))
                && "wm_interstitial".equals(r.optString("mediationRitId"))));
    }

    @Test
    public void rewardedEndsRewarded() throws Exception {
        waitFor(() -> ended("splash"));
        activity.adManager.requestAd("reward", AdSlots.REWARDED, null, null);
        waitFor(() -> ended("reward"));
        assertEquals(List.of("rewarded null"), events("reward"));
        waitFor(() -> reports(backend, activity).stream().anyMatch(r -> "RewardVideo".equals(r.optString("ritType"))));
        assertTrue(reports(backend, activity).stream().anyMatch(r -> "RewardVideo".equals(r.optString("ritType"))));
    }

    @Test
    public void rewardedClosedBeforeTheVideoEndsIsNotRewarded() throws Exception {
        // wm_reward is routed to a single Qumeng placement, whose video shows a close control.
        useAdData(routePlacements(adData(), new JSONObject().put("wm_reward",
                new JSONArray().put(entry("qumeng", "com.velrilio.qumeng.RewardAdAdapter", 0, "qm_reward_1")))));
        waitFor(() -> ended("splash"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count before the request lets the test spot the video view as the new last
        // child.
        int before = content.getChildCount();
        activity.adManager.requestAd("refused", AdSlots.REWARDED, null, null);
        waitFor(() -> content.getChildCount() > before);
        View video = content.getChildAt(content.getChildCount() - 1);
        // The close control is the TextView showing "×".
        TextView close = find(video, TextView.class, "×");
        assertNotNull("no close control on " + text(video), close);
        close.performClick();
        waitFor(() -> ended("refused"));
        assertEquals(List.of("not_rewarded null"), events("refused"));
    }

    @Test
    public void splashEndsExpiredOutsideItsWindowAndNoFillAfterEveryPlatform() throws Exception {
        waitFor(() -> ended("splash"));
        // A negative time shuts the splash window, so a new splash request ends as expired.
        activity.adManager.allowSplashFor(-1);
        activity.adManager.requestAd("late", AdSlots.SPLASH, null, null);
        waitFor(() -> ended("late"));
        assertEquals(List.of("unavailable SPLASH_WINDOW_EXPIRED"), events("late"));

        // Both splash placements are unfilled, so every platform fails in turn.
        useAdData(routePlacements(adData(), new JSONObject().put("wm_splash", new JSONArray()
                .put(entry("csj", "com.velrilio.csj.SplashAdAdapter", 1, "csj_splash_unfilled"))
                .put(entry("qumeng", "com.velrilio.qumeng.SplashAdAdapter", 0, "qm_splash_unfilled")))));
        // The window is reopened for 60 seconds so that the no-fill path, not the window check,
        // decides the outcome.
        activity.adManager.allowSplashFor(60_000);
        activity.adManager.requestAd("empty", AdSlots.SPLASH, null, null);
        waitFor(() -> ended("empty"));
        assertEquals(List.of("unavailable NO_FILL"), events("empty"));
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The splash host stays hidden when nothing fills.
        assertEquals(View.GONE, root.getChildAt(1).getVisibility());
    }
}
