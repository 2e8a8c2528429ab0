/*
 * Builds routed ad data for the Qumeng tests. use() overlays placement entries on the default ad
 * data, adds or replaces Qumeng fills by slot id, and installs the result with
 * TestSupport.useAdData, so it must run before the WindMill ad objects are created.
 */
package com.velrilio.qumeng;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import standin.TestSupport;

/**
 * Routes WindMill placements through a modified copy of the ad data (system property
 * stubs.addata), as a run that sends a slot to Qumeng would.
 */
public final class QumengTestData {
    /**
     * Holds only static helpers; it is never instantiated.
     */
    private QumengTestData() {
    }

    /** A Qumeng placement entry with the given adapter class, bidding type and slot id. */
    public static JSONObject entry(Class<?> adapter, int biddingType, String slotId) throws JSONException {
        // Registers the entry under the network name "qumeng", with the adapter's fully qualified
        // class name.
        return TestSupport.entry("qumeng", adapter.getName(), biddingType, slotId);
    }

    /** Sends wm_splash, wm_interstitial and wm_reward to their Qumeng-only placements. */
    public static void routeFullScreenToQumeng() throws IOException, JSONException {
        TestSupport.routeToNetwork("qumeng", "wm_splash", "wm_interstitial", "wm_reward");
    }

    /** Placement id -> entries, and Qumeng slot id -> fill, laid over the default ad data. */
    public static void use(JSONObject placements, JSONObject qumengFills) throws IOException, JSONException {
        // The given placements replace the default routing for their ids; placements not named
        // keep their defaults.
        JSONObject data = TestSupport.routePlacements(TestSupport.adData(), placements);
        JSONObject fills = data.getJSONObject("fills").getJSONObject("qumeng");
        // A slot id already in the default Qumeng fills is overwritten; the other default fills
        // stay.
        for (Iterator<String> ids = qumengFills.keys(); ids.hasNext(); ) {
            String id = ids.next();
            fills.put(id, qumengFills.get(id));
        }
        // Installed data stays in effect until TestSupport.resetAdData, which the tests call in
        // tearDown.
        TestSupport.useAdData(data);
    }
}
