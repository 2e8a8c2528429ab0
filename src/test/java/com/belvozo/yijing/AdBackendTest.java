/*
 * Drives AdManager on a running MainActivity and checks how the backend's answers turn into events
 * and kept reports. One test sends slot codes of each kind through requestAd and checks the first
 * event each one logs: unknown and banner slots must end with their fixed reasons, and loadable
 * slots must not end with a dispatch failure. The other test counts the native ads MainActivity
 * reports as shown and matches them one for one against the revenue reports the backend kept for
 * this device. It also checks each kept report's token and identity fields.
 */
package com.belvozo.yijing;

import static com.belvozo.yijing.AdTestSupport.ended;
import static com.belvozo.yijing.AdTestSupport.events;
import static com.belvozo.yijing.AdTestSupport.kept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.messages;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdManager's backend calls from a live MainActivity: the slot dispatch and the revenue reports. */
@RunWith(RobolectricTestRunner.class)
public class AdBackendTest extends BackendTestSupport {
    @Before
    public void start() {
        // Launching the app already requests the splash and both natives, so those events exist
        // without any request in this test.
        launchApp();
    }

    @Test
    public void dispatchAnswersEachSlotFromTheTable() throws Exception {
        AdManager ads = controller.get().adManager;
        // A slot code that the dispatch table does not hold ends as NOT_MATCHED.
        ads.requestAd("unknown", "10003_UNKNOWN_000001", null, null);
        // The banner slot is answered, but banners are turned off, so it ends as BANNER_DISABLED.
        ads.requestAd("banner", AdSlots.BANNER, null, null);
        ads.requestAd("interstitial", AdSlots.INTERSTITIAL, null, null);
        ads.requestAd("rewarded", AdSlots.REWARDED, null, null);
        // The start itself asked for the splash and both natives.
        String[] loaded = {"splash", "home_native", "secondary_native", "interstitial", "rewarded"};
        // The test waits until every request has at least one event, since each is answered on its
        // own schedule.
        waitUntil(() -> event("unknown") != null && event("banner") != null
                && Arrays.stream(loaded).allMatch(id -> event(id) != null));
        assertEquals("unavailable NOT_MATCHED", event("unknown"));
        assertEquals("unavailable BANNER_DISABLED", event("banner"));
        for (String id : loaded) {
            String event = event(id);
            assertNotNull(id, event);
            // Only dispatch failures fail the test; a load result such as ready, closed or no-fill
            // passes, because this test is about dispatch.
            assertFalse(id + ": " + event,
                    event.matches("unavailable (NOT_MATCHED|NO_SUPPORTED_PLATFORM|DISPATCH_ERROR|EMPTY_DISPATCH_DATA)"));
        }
    }

    @Test
    public void eachShownAdsRevenueReportIsKeptWithTheToken() throws Exception {
        // Kept reports are looked up by this device id.
        String deviceId = controller.get().store.getDeviceId();
        // Both native requests must reach their terminal event first, so the shown count below is
        // final.
        waitUntil(() -> ended("home_native") && ended("secondary_native"));
        // Shown natives are counted from MainActivity's log lines ending in "native shown null",
        // which gives the number of revenue reports to expect.
        long shown = messages("MainActivity").stream().filter(message -> message.endsWith("native shown null")).count();
        assertTrue("no native ad shown", shown > 0);
        // Reports arrive asynchronously, so the test waits until at least as many native reports
        // are kept as natives were shown.
        waitUntil(() -> kept(backend, deviceId).stream().filter(kept -> isNative(kept)).count() >= shown);

        List<JSONObject> reports = kept(backend, deviceId);
        // Exact equality also rules out a second report for the same shown ad.
        assertEquals(shown, reports.stream().filter(kept -> isNative(kept)).count());
        // The token saved in device preferences under client_token has to be carried by every kept
        // report, not only the native ones.
        String token = devicePreferences().getString("client_token", "");
        for (JSONObject kept : reports) {
            assertEquals(token, kept.getString("token"));
            JSONObject report = kept.getJSONObject("report");
            assertEquals("10003", report.getString("appCode"));
            assertEquals("oppo", report.getString("channel"));
            assertFalse(report.getString("adnSlotId").isBlank());
        }
    }

    private static boolean isNative(JSONObject kept) {
        // A kept entry counts as native when its report's ritType is "Native".
        return "Native".equals(kept.optJSONObject("report").optString("ritType"));
    }

    /** The first event MainActivity logged for the request, as "result reason". */
    private static String event(String callbackId) {
        // This returns null until a first event is logged, which is what the waitUntil conditions
        // poll for.
        List<String> events = events(callbackId);
        return events.isEmpty() ? null : events.get(0);
    }
}
