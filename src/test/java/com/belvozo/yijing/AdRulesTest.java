/*
 * Checks the rules AdManager applies before and while serving, on a running MainActivity. The
 * backend serves slot rows built by slotRow: a type, a daily cap (0 meaning none here), a request
 * interval, its unit, and the platforms with their order. Each rule is read from the terminal
 * event of a request, and show waits for that event. BANNER_DISABLED is used as the sign that a
 * banner request passed every earlier check. Every test starts after the launch splash has ended,
 * so full-screen requests do not meet it.
 */
package com.belvozo.yijing;

import static com.belvozo.yijing.AdTestSupport.ended;
import static com.belvozo.yijing.AdTestSupport.events;
import static com.belvozo.yijing.AdTestSupport.idle;
import static com.belvozo.yijing.AdTestSupport.platform;
import static com.belvozo.yijing.AdTestSupport.reports;
import static com.belvozo.yijing.AdTestSupport.serveSlot;
import static com.belvozo.yijing.AdTestSupport.slotRow;
import static com.belvozo.yijing.AdTestSupport.terminal;
import static com.belvozo.yijing.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.messages;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules AdManager's jobs rest on: type mapping, request intervals and their units, daily and
 * session caps, platform order and fallback, one terminal event per request, cancellation and
 * consent. Slot rows of their own are served by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest extends BackendTestSupport {
    private AdManager ads;

    @Before
    public void start() throws Exception {
        ads = launchApp().adManager;
        // Waiting for the launch splash keeps it from overlapping the test's own requests and
        // settles the session count at one full-screen ad.
        waitFor(() -> ended("splash"));
    }

    @Test
    public void theCallersTypeWinsAndItsFirstKeywordDecides() throws Exception {
        // The splash window is shut, so any request that resolves to a splash ends as
        // SPLASH_WINDOW_EXPIRED.
        ads.allowSplashFor(-1);
        // The caller's type overrides the slot's own type: an interstitial slot with this type
        // string ends with the banner outcome.
        ads.requestAd("asBanner", AdSlots.INTERSTITIAL, "横幅 banner", null);
        ads.requestAd("asSplash", AdSlots.INTERSTITIAL, "开屏", null);
        // A type naming both reward and splash resolves to splash here.
        ads.requestAd("rewardSplash", AdSlots.REWARDED, "RewardSplash", null);
        // A blank type falls back to the slot's type from the server, which is banner.
        ads.requestAd("serverType", AdSlots.BANNER, " ", null);
        waitFor(() -> ended("asBanner") && ended("asSplash") && ended("rewardSplash") && ended("serverType"));
        assertEquals(List.of("unavailable BANNER_DISABLED"), events("asBanner"));
        assertEquals(List.of("unavailable SPLASH_WINDOW_EXPIRED"), events("asSplash"));
        assertEquals(List.of("unavailable SPLASH_WINDOW_EXPIRED"), events("rewardSplash"));
        assertEquals(List.of("unavailable BANNER_DISABLED"), events("serverType"));
    }

    @Test
    public void requestIntervalsCountInTheirUnitsAndUnknownUnitsAsSeconds() throws Exception {
        serveSlot(backend, "10003_RULE_MINUTES", slotRow("Banner", 0, 2, "MINUTES", platform("windmill", "wm_10003", "wm_banner", 1)));
        serveSlot(backend, "10003_RULE_MS", slotRow("Banner", 0, 30, "MS", platform("windmill", "wm_10003", "wm_banner", 1)));
        // Banners are turned off, so BANNER_DISABLED shows that the request passed the interval
        // check.
        String allowed = "unavailable BANNER_DISABLED";
        String limited = "unavailable FREQUENCY_LIMITED";
        assertEquals(allowed, show("m0", "10003_RULE_MINUTES"));
        assertEquals(allowed, show("s0", "10003_RULE_MS"));
        // The last request is moved back in time as if that much time had passed.
        lastRequestAgo("10003_RULE_MINUTES", 1_000);
        lastRequestAgo("10003_RULE_MS", 1_000);
        // After 1 s, both slots are still limited: the 2-minute interval runs 120 s, and the
        // unknown unit "MS" counts 30 as 30 s.
        assertEquals(limited, show("m1", "10003_RULE_MINUTES"));
        assertEquals(limited, show("s1", "10003_RULE_MS"));
        lastRequestAgo("10003_RULE_MINUTES", 40_000);
        lastRequestAgo("10003_RULE_MS", 40_000);
        // At 40 s the minutes slot (120 s) is still limited, while the "MS" slot has passed its 30
        // s.
        assertEquals(limited, show("m2", "10003_RULE_MINUTES"));
        assertEquals(allowed, show("s2", "10003_RULE_MS"));
        lastRequestAgo("10003_RULE_MINUTES", 130_000);
        // At 130 s the 120 s interval has passed.
        assertEquals(allowed, show("m3", "10003_RULE_MINUTES"));
    }

    @Test
    public void dailyCapCountsShownAdsAndTheSessionCapCountsFullScreenOnesOnly() throws Exception {
        serveSlot(backend, "10003_RULE_ONCE", slotRow("Interstitial", 1, 0, "SECOND",
                platform("windmill", "wm_10003", "wm_interstitial_qumeng", 1)));
        serveSlot(backend, "10003_RULE_OFTEN", slotRow("Interstitial", 0, 0, "SECOND",
                platform("windmill", "wm_10003", "wm_interstitial_qumeng", 1)));
        // A daily cap of 1 lets the first request show and limits the second.
        assertEquals("closed null", show("once1", "10003_RULE_ONCE"));
        assertEquals("unavailable FREQUENCY_LIMITED", show("once2", "10003_RULE_ONCE"));
        // Five full-screen ads per AdManager: the start's splash and once1 are two of them; the
        // two native ads shown at the start do not count.
        assertEquals("closed null", show("often1", "10003_RULE_OFTEN"));
        assertEquals("closed null", show("often2", "10003_RULE_OFTEN"));
        assertEquals("closed null", show("often3", "10003_RULE_OFTEN"));
        assertEquals("unavailable FREQUENCY_LIMITED", show("often4", "10003_RULE_OFTEN"));
    }

    @Test
    public void platformsRunInTheirOrderAndFallThroughToOneTerminalEvent() throws Exception {
        // Lower order numbers run first, so the order 4 LY entry is never reached once the order 3
        // Qumeng entry serves.
        serveSlot(backend, "10003_RULE_ORDER", slotRow("Interstitial", 0, 0, "SECOND",
                platform("windmill", "wm_10003", "wm_interstitial_ly", 4),
                platform("windmill", "wm_10003", "wm_interstitial_qumeng", 3),
                platform("windmill", "wm_10003", "wm_unknown_placement", 1),
                platform("csj_direct", "5100001", "csj_splash_1", 0),
                platform("windmill", "wm_other_app", "wm_interstitial_ly", 2)));
        // Only reports added after this count belong to this request.
        int before = reports(backend, controller.get()).size();
        assertEquals("closed null", show("ordered", "10003_RULE_ORDER"));
        // Idling ten seconds gives any second event or extra report time to appear before the
        // counts are checked.
        idle(10_000);
        assertEquals(List.of("closed null"), events("ordered"));
        waitFor(() -> reports(backend, controller.get()).size() > before);
        List<JSONObject> reports = reports(backend, controller.get());
        // Exactly one report is added: the failed and skipped platforms report nothing.
        assertEquals(before + 1, reports.size());
        // The unknown placement fails, the other app id is skipped, then order 3 (Qumeng) serves.
        assertEquals("qm_inter_1", reports.get(before).getString("adnSlotId"));
        assertEquals("wm_interstitial_qumeng", reports.get(before).getString("mediationRitId"));
    }

    @Test
    public void aCancelledRequestEndsSilentlyAndTheCancellationIsUsedOnce() throws Exception {
        ads.requestAd("gone", AdSlots.INTERSTITIAL, null, null);
        // Cancelling right after the request means no event is ever sent and nothing is shown.
        ads.cancelRequest("gone");
        idle(10_000);
        assertEquals(List.of(), events("gone"));
        assertFalse(ads.isFullScreenShowing());

        // Cancelled once the WindMill load has begun: the loaded ad is dropped unseen.
        ads.requestAd("late", AdSlots.INTERSTITIAL, null, null);
        // The second cancel waits until WindMill has logged the interstitial load start, so it
        // hits a load already in progress.
        waitFor(() -> messages("WindMill").stream().anyMatch(message -> message.startsWith("load wm_interstitial:")));
        ads.cancelRequest("late");
        idle(10_000);
        assertEquals(List.of(), events("late"));
        assertFalse(ads.isFullScreenShowing());

        // Reusing the cancelled id shows that the cancellation was used up: this new request gets
        // its normal event.
        ads.requestAd("gone", AdSlots.BANNER, null, null);
        waitFor(() -> ended("gone"));
        assertEquals(List.of("unavailable BANNER_DISABLED"), events("gone"));
    }

    @Test
    public void withdrawnConsentClearsNativeAdsAndRefusesRequests() throws Exception {
        waitFor(() -> ended("home_native"));
        ViewGroup home = (ViewGroup) ads.getNativeHost();
        assertTrue(home.getChildCount() > 0);
        // Withdrawing consent empties and hides the native host, and refuses the next request.
        ads.setPrivacyConsent(false);
        ads.requestAd("refused", AdSlots.INTERSTITIAL, null, null);
        ads.setPrivacyConsent(true);
        // With consent back, a blank slot code is refused for being empty, not for consent.
        ads.requestAd("blank", " ", null, null);
        idle(500);
        assertEquals(0, home.getChildCount());
        assertEquals(View.GONE, home.getVisibility());
        assertEquals(List.of("unavailable PRIVACY_NOT_GRANTED"), events("refused"));
        assertEquals(List.of("unavailable EMPTY_SLOT_CODE"), events("blank"));
    }

    private static void lastRequestAgo(String slotCode, long millis) {
        // Last request times are kept in device preferences under "ad_last_request:" plus the slot
        // code, so writing an earlier time makes that much time seem to have passed.
        BackendTestSupport.devicePreferences().edit()
                .putLong("ad_last_request:" + slotCode, System.currentTimeMillis() - millis).commit();
    }

    /** Requests the slot and waits for its terminal event. */
    private String show(String callbackId, String slotCode) throws InterruptedException {
        ads.requestAd(callbackId, slotCode, null, null);
        waitFor(() -> ended(callbackId));
        // Only the first terminal event is returned; other tests check that there is only one.
        List<String> ended = terminal(callbackId);
        return ended.isEmpty() ? null : ended.get(0);
    }
}
