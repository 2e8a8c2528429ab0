/*
 * Reads what the AdManager tests check: the events MainActivity logged under a request's callback
 * id, the native ad AdManager holds for a slot, and the revenue reports BackendServer kept. It
 * also writes slot rows into the server's table. The timing helpers drive TestSupport's
 * main-looper runner, so callbacks only arrive while waitFor or idle is running. serveSlot takes
 * rows built by slotRow and platform. The reflective helpers depend on the private field names
 * nativeRefs, data and slots.
 */
package com.belvozo.yijing;

import com.velrilio.sdk.natives.WMNativeAdData;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import server.BackendServer;
import standin.TestSupport;

/**
 * Helpers for the AdManager tests: MainActivity's logged events, the native ads AdManager holds,
 * and rows of the backend stand-in's slot table.
 */
final class AdTestSupport {
    private AdTestSupport() {
    }

    /** Runs main-looper work, simulated time running 10x real time, until the condition holds (60 s simulated at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1200 steps of 50 ms simulated give the 60 s cap, and the loop stops early once the
        // condition holds.
        TestSupport.runUntil(condition, 1200, 50, 5);
    }

    /** Lets simulated time pass (for events that must not come, or intervals to run out). */
    static void idle(long millis) throws InterruptedException {
        // The step grows for long waits to keep the step count down, and the count rounds up:
        // idle(120) runs 3 steps of 50 ms (150 ms), and idle(12000) runs 24 steps of 500 ms.
        long step = millis > 5000 ? 500 : 50;
        // The condition never holds, so every step runs.
        TestSupport.runUntil(() -> false, (int) ((millis + step - 1) / step), step, 5);
    }

    /** Every event MainActivity logged for the request, in order, as "result reason". */
    static List<String> events(String callbackId) {
        // The trailing space in the prefix keeps id "inter" from also matching messages of a
        // request named "inter2".
        return TestSupport.messages("MainActivity").stream()
                .filter(message -> message.startsWith(callbackId + " "))
                .map(message -> message.substring(callbackId.length() + 1))
                .collect(Collectors.toList());
    }

    /** The request's terminal events ("ready" is not one). */
    static List<String> terminal(String callbackId) {
        return events(callbackId).stream().filter(event -> !event.startsWith("ready ")).collect(Collectors.toList());
    }

    static boolean ended(String callbackId) {
        return !terminal(callbackId).isEmpty();
    }

    /** The ad AdManager holds for the native slot, or null. */
    static WMNativeAdData nativeAd(AdManager ads, String slotCode) throws Exception {
        // Renaming nativeRefs or the holder's data field makes getDeclaredField throw
        // NoSuchFieldException here.
        Field refs = AdManager.class.getDeclaredField("nativeRefs");
        refs.setAccessible(true);
        Object ref = ((Map<?, ?>) refs.get(ads)).get(slotCode);
        // A slot with no holder gives null rather than an error.
        if (ref == null) {
            return null;
        }
        Field data = ref.getClass().getDeclaredField("data");
        data.setAccessible(true);
        return (WMNativeAdData) data.get(ref);
    }

    /**
     * Puts a row into the running backend stand-in's slot table for app 10003. The stand-in has
     * no public way to change its table, so this reaches its table object.
     */
    static void serveSlot(BackendServer backend, String slotCode, JSONObject row) throws Exception {
        // getJSONObject("10003") throws JSONException if the table has no entry for that app, and
        // put replaces any row already under the slot code.
        Field slots = BackendServer.class.getDeclaredField("slots");
        slots.setAccessible(true);
        ((JSONObject) slots.get(backend)).getJSONObject("10003").put(slotCode, row);
    }

    static JSONObject slotRow(String adType, int dailyCap, long interval, String unit, JSONObject... platforms) throws Exception {
        return new JSONObject().put("matched", true).put("adType", adType).put("dailyCapPerUser", dailyCap)
                .put("requestInterval", interval).put("requestIntervalUnit", unit).put("platforms", new JSONArray(platforms));
    }

    /**
     * Every platform gets the same 5000 ms timeout; order is stored as given, and the platforms
     * array keeps the argument order.
     */
    static JSONObject platform(String code, String appId, String slotId, int order) throws Exception {
        return new JSONObject().put("platformCode", code).put("platformAppId", appId).put("platformSlotId", slotId)
                .put("order", order).put("timeoutMs", 5000);
    }

    /** The revenue reports the backend kept for the device, as kept (with its token), oldest first. */
    static List<JSONObject> kept(BackendServer backend, String deviceId) {
        return backend.revenueReports().stream().filter(kept -> deviceId.equals(kept.optString("deviceId")))
                .collect(Collectors.toList());
    }

    /** The revenue reports the backend kept for this device, oldest first. */
    static List<JSONObject> reports(BackendServer backend, MainActivity activity) {
        // optJSONObject yields null for a kept entry without a report object, so the list can hold
        // nulls.
        return kept(backend, activity.store.getDeviceId()).stream()
                .map(kept -> kept.optJSONObject("report")).collect(Collectors.toList());
    }
}
