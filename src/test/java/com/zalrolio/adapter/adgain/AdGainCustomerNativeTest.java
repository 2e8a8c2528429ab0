/*
 * Loads a WMNativeAd through WindMill after rewriting the ad data so that placement
 * "wm_native_test" lists only the given AdGain entries. It then checks what the listener stored in
 * loaded or error. load() must route the data with useAdData before the WMNativeAd is built, and
 * the @After hook clears that routing for later tests.
 */
package com.zalrolio.adapter.adgain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.adData;
import static standin.TestSupport.useAdData;

import android.os.Looper;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.natives.WMNativeAd;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdLoadListener;
import com.velrilio.sdk.natives.WMNativeAdRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TestSupport;

/** The adapter under WindMill as host: bidding with the ad's price, and the SDK's load errors. */
@RunWith(RobolectricTestRunner.class)
public class AdGainCustomerNativeTest {
    private List<WMNativeAdData> loaded;
    private WindMillError error;

    /**
     * useAdData sets a system property that outlives the test; without clearing it, later tests
     * would load this test's data.
     */
    @After
    public void restoreAdData() {
        TestSupport.resetAdData();
    }

    /** Writes ad data where placement "wm_native_test" holds one AdGain entry per id, then loads it. */
    private void load(int biddingType, String... adGainIds) throws Exception {
        JSONObject data = adData();
        JSONArray entries = new JSONArray();
        for (String id : adGainIds) {
            // The toString/parse round trip gives every id its own copy of the template entry, so
            // setting one entry's biddingType and placementId leaves the others untouched.
            JSONObject entry = new JSONObject(data.getJSONObject("windmill").getJSONObject("placements")
                    .getJSONArray("wm_native_adgain").getJSONObject(0).toString());
            entry.put("biddingType", biddingType);
            entry.getJSONObject("extras").put("placementId", id);
            entries.put(entry);
        }
        data.getJSONObject("windmill").getJSONObject("placements").put("wm_native_test", entries);
        useAdData(data);

        WMNativeAd ad = new WMNativeAd(RuntimeEnvironment.getApplication(),
                new WMNativeAdRequest("wm_native_test", "user", new HashMap<>()));
        ad.setNativeAdLoadListener(new WMNativeAdLoadListener() {
            @Override
            public void onFeedAdLoad(List<WMNativeAdData> dataList, String placementId) {
                loaded = dataList;
            }

            @Override
            public void onError(WindMillError windMillError, String placementId) {
                error = windMillError;
            }
        });
        ad.loadAd(1);
        // The load answers through main-looper tasks; idling runs them, so loaded or error is set
        // by the time load returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHigherAdGainPriceWinsTheBidding() throws Exception {
        // ag_native_2 (eCPM 1000) is listed first, so only the bid prices can make ag_native_1
        // (eCPM 1550) win.
        load(1, "ag_native_2", "ag_native_1");
        assertNotNull("no load: " + error, loaded);
        // One ad from two bidding entries: only the auction's winner reaches the app.
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0) instanceof AdGainNativeAdData);
        assertEquals("AdGain card", loaded.get(0).getTitle());
    }

    @Test
    public void blankAndUnfilledPlacementIdsEndInTheSdkErrors() throws Exception {
        // 40001 is AdError.ERROR_PARAM, given for a blank code id; 40004 below is ERROR_NO_FILL,
        // for a code id with no ad to serve.
        load(0, "");
        assertNotNull(error);
        assertTrue(error.getMessage(), error.getMessage().contains("40001"));

        // Cleared so the next check sees only the second load's error.
        error = null;
        load(0, "ag_missing");
        assertNotNull(error);
        assertTrue(error.getMessage(), error.getMessage().contains("40004"));
    }
}
