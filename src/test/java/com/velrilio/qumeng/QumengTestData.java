package com.velrilio.qumeng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.AdData;

/**
 * Routes WindMill placements through a modified copy of the ad data (system property
 * stubs.addata), as a run that sends a slot to Qumeng would.
 */
public final class QumengTestData {
    private QumengTestData() {
    }

    /** A Qumeng placement entry with the given adapter class, bidding type and slot id. */
    public static JSONObject entry(Class<?> adapter, int biddingType, String slotId) throws JSONException {
        return new JSONObject().put("network", "qumeng").put("adapter", adapter.getName())
                .put("biddingType", biddingType).put("extras", new JSONObject().put("placementId", slotId));
    }

    /** Sends wm_splash, wm_interstitial and wm_reward to their Qumeng-only placements. */
    public static void routeFullScreenToQumeng() throws IOException, JSONException {
        JSONObject placements = defaults().getJSONObject("windmill").getJSONObject("placements");
        use(new JSONObject()
                .put("wm_splash", placements.get("wm_splash_qumeng"))
                .put("wm_interstitial", placements.get("wm_interstitial_qumeng"))
                .put("wm_reward", placements.get("wm_reward_qumeng")), new JSONObject());
    }

    /** Placement id -> entries, and Qumeng slot id -> fill, laid over the default ad data. */
    public static void use(JSONObject placements, JSONObject qumengFills) throws IOException, JSONException {
        JSONObject data = defaults();
        JSONObject target = data.getJSONObject("windmill").getJSONObject("placements");
        for (Iterator<String> ids = placements.keys(); ids.hasNext(); ) {
            String id = ids.next();
            Object entries = placements.get(id);
            target.put(id, entries instanceof JSONArray ? entries : new JSONArray().put(entries));
        }
        JSONObject fills = data.getJSONObject("fills").getJSONObject("qumeng");
        for (Iterator<String> ids = qumengFills.keys(); ids.hasNext(); ) {
            String id = ids.next();
            fills.put(id, qumengFills.get(id));
        }
        File file = File.createTempFile("qm-addata", ".json");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty(AdData.FILE_PROPERTY, file.getPath());
    }

    public static void reset() {
        System.clearProperty(AdData.FILE_PROPERTY);
    }

    private static JSONObject defaults() throws JSONException {
        reset();
        return new JSONObject(AdData.root().toString());
    }
}
