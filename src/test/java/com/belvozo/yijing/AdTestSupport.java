package com.belvozo.yijing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import standin.AdData;

/**
 * Helpers for the AdManager tests: MainActivity's logged events, routing a WindMill placement
 * through a modified copy of the ad data, and rows of the backend stand-in's slot table.
 */
final class AdTestSupport {
    private AdTestSupport() {
    }

    /** Runs main-looper work, simulated time running 10x real time, until the condition holds (60 s simulated at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 1200 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Lets simulated time pass (for events that must not come, or intervals to run out). */
    static void idle(long millis) throws InterruptedException {
        long step = millis > 5000 ? 500 : 50;
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(5);
        }
    }

    /** Every event MainActivity logged for the request, in order, as "result reason". */
    static List<String> events(String callbackId) {
        return ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(item -> item.msg.startsWith(callbackId + " "))
                .map(item -> item.msg.substring(callbackId.length() + 1))
                .collect(Collectors.toList());
    }

    /** The request's terminal events ("ready" is not one). */
    static List<String> terminal(String callbackId) {
        return events(callbackId).stream().filter(event -> !event.startsWith("ready ")).collect(Collectors.toList());
    }

    static boolean ended(String callbackId) {
        return !terminal(callbackId).isEmpty();
    }

    /** Routes WindMill placements to other entries: a copy of the ad data, named by the stubs.addata property. */
    static void routePlacements(File folder, JSONObject placements) throws Exception {
        System.clearProperty(AdData.FILE_PROPERTY);
        JSONObject data = new JSONObject(AdData.root().toString());
        JSONObject all = data.getJSONObject("windmill").getJSONObject("placements");
        for (java.util.Iterator<String> ids = placements.keys(); ids.hasNext(); ) {
            String id = ids.next();
            all.put(id, placements.get(id));
        }
        File file = new File(folder, "addata-" + System.nanoTime() + ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(AdData.FILE_PROPERTY, file.getPath());
    }

    static JSONObject entry(String network, String adapter, int biddingType, String placementId) throws Exception {
        return new JSONObject().put("network", network).put("adapter", adapter).put("biddingType", biddingType)
                .put("extras", new JSONObject().put("placementId", placementId));
    }

    /**
     * Puts a row into the running backend stand-in's slot table for app 10003. The stand-in has
     * no public way to change its table, so this reaches its table object.
     */
    static void serveSlot(server.BackendServer backend, String slotCode, JSONObject row) throws Exception {
        Field slots = server.BackendServer.class.getDeclaredField("slots");
        slots.setAccessible(true);
        ((JSONObject) slots.get(backend)).getJSONObject("10003").put(slotCode, row);
    }

    static JSONObject slotRow(String adType, int dailyCap, long interval, String unit, JSONObject... platforms) throws Exception {
        return new JSONObject().put("matched", true).put("adType", adType).put("dailyCapPerUser", dailyCap)
                .put("requestInterval", interval).put("requestIntervalUnit", unit).put("platforms", new JSONArray(platforms));
    }

    static JSONObject platform(String code, String appId, String slotId, int order) throws Exception {
        return new JSONObject().put("platformCode", code).put("platformAppId", appId).put("platformSlotId", slotId)
                .put("order", order).put("timeoutMs", 5000);
    }

    /** The revenue reports the backend kept for this device, oldest first. */
    static List<JSONObject> reports(server.BackendServer backend, MainActivity activity) {
        String deviceId = activity.store.getDeviceId();
        return backend.revenueReports().stream().filter(kept -> deviceId.equals(kept.optString("deviceId")))
                .map(kept -> kept.optJSONObject("report")).collect(Collectors.toList());
    }

    /** All text shown under view, one line per TextView. */
    static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), text);
            }
        }
    }
}
