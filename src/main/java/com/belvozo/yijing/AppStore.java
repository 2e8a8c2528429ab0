/*
 * Keeps the app's local state in Android SharedPreferences: saved scripts, favorite, unlocked and
 * deleted ids, consent flags, teleprompter settings, an editor draft, a daily AI-use counter, AI
 * markers and a device id. The constructor calls load(), which copies scripts and the three id
 * sets from JSON strings into in-memory lists and sets. After that, reads use memory, and each
 * mutator changes memory first and then rewrites the whole JSON value for its key. Most other
 * values are read from and written to preferences directly on each call.
 */
package com.belvozo.yijing;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppStore {
    private static final String PREFS = "teleprompter_native_v1";
    private static final String KEY_SCRIPTS = "android_float_prompt_scripts_v3";
    private static final String KEY_FAVORITES = "android_float_prompt_library_favorite_v4";
    private static final String KEY_UNLOCKED = "android_float_prompt_library_unlock_v4";
    static final String KEY_PRIVACY = "android_float_prompt_privacy_v4_1";
    private static final String KEY_EFFECTIVE_CHANNEL_CODE = "android_float_prompt_channel_code_v1";
    static final String KEY_FIRST_PROMPT = "android_float_prompt_first_valid_v4_1";
    static final String KEY_LAST_PROMPT = "android_float_prompt_last_prompt_v4_1";
    private static final String KEY_DRAFT = "android_float_prompt_editor_draft_v4_1";
    private static final String KEY_AI_QUOTA = "android_float_prompt_ai_quota_v1";

    private static final String KEY_AI_CLOUD_CONSENT = "android_float_prompt_ai_cloud_consent_v1";
    private static final String KEY_DELETED = "android_float_prompt_deleted_scripts_v1";
    private static final String KEY_POSITION = "prompt_position";
    private static final String KEY_SPEED = "prompt_speed";
    private static final String KEY_FONT = "prompt_font";
    private static final String KEY_OPACITY = "prompt_opacity";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * In-memory copies of the JSON stored under KEY_SCRIPTS, KEY_FAVORITES, KEY_UNLOCKED and
     * KEY_DELETED. They match storage only while every change goes through saveScripts or saveSet.
     */
    private final List<ScriptRecord> scripts = new ArrayList<>();
    private final Set<String> favorites = new HashSet<>();
    private final Set<String> unlocked = new HashSet<>();
    private final Set<String> deleted = new HashSet<>();
    /**
     * Volatile, so the unlocked fast path in getDeviceId sees an id that another thread published
     * inside the synchronized block.
     */
    private volatile String cachedDeviceId;

    AppStore(Context context) {
        // Holds the application context rather than the caller's, so the store does not keep a
        // short-lived context alive.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    /** Lookup order: memory cache -> persisted SharedPreferences -> ANDROID_ID -> random UUID. */
    String getDeviceId() {
        // Reads the field once, so the check and the return use the same value.
        String memoryCache = cachedDeviceId;
        if (memoryCache != null && !memoryCache.isEmpty()) {
            Log.d("YjtcDeviceId", "cache-hit memory");
            return memoryCache;
        }
        synchronized (this) {
            // Double-check after acquiring lock
            if (cachedDeviceId != null && !cachedDeviceId.isEmpty()) {
                Log.d("YjtcDeviceId", "cache-hit inside-sync");
                return cachedDeviceId;
            }
            // Tier 1: SharedPreferences persistent cache (survives process death)
            SharedPreferences devicePreferences = context.getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE);
            String persisted = devicePreferences.getString("device_id", null);
            if (persisted != null && !persisted.isBlank()) {
                cachedDeviceId = persisted.trim();
                Log.d("YjtcDeviceId", "cache-hit SharedPreferences (NO ANDROID_ID read)");
                return cachedDeviceId;
            }
            // Tier 2: ANDROID_ID (fresh read, then cached into SharedPreferences)
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("YjtcDeviceId", "FRESH ANDROID_ID read from system (count=1 for this process)");
            String fallback;
            if (androidId == null || androidId.isBlank()) {
                // When no usable ANDROID_ID exists, a random id is made and persisted below, so it
                // stays the same across restarts until the data is cleared.
                fallback = "android-" + UUID.randomUUID();
            } else {
                fallback = androidId.trim();
            }
            cachedDeviceId = fallback;
            // Persist to SharedPreferences so future process restarts skip ANDROID_ID
            devicePreferences.edit().putString("device_id", fallback).apply();
            return cachedDeviceId;
        }
    }

    private void load() {
        scripts.clear();
        try {
            // Malformed stored JSON throws here, and the catch leaves the script list empty, or
            // holding the records read before the failure.
            JSONArray values = new JSONArray(preferences.getString(KEY_SCRIPTS, "[]"));
            for (int index = 0; index < values.length(); index += 1) {
                JSONObject value = values.optJSONObject(index);
                // Entries that are not JSON objects are skipped silently.
                if (value != null) scripts.add(ScriptRecord.fromJson(value));
            }
        } catch (Exception ignored) {
        }
        readSet(KEY_FAVORITES, favorites);
        readSet(KEY_UNLOCKED, unlocked);
        readSet(KEY_DELETED, deleted);
    }

    /**
     * Returns the backing list itself, so a caller that changes it or its records must call
     * saveScripts to persist the change.
     */
    List<ScriptRecord> scripts() {
        return scripts;
    }

    List<ScriptRecord> sortedScripts() {
        List<ScriptRecord> values = new ArrayList<>(scripts);
        // Sorts a copy by lastUsedAt, newest first. List.sort is stable, so ties keep their order
        // from the backing list.
        values.sort(Comparator.comparingLong((ScriptRecord value) -> value.lastUsedAt).reversed());
        return values;
    }

    ScriptRecord findScript(String id) {
        if (id == null) return null;
        for (ScriptRecord script : scripts) {
            if (id.equals(script.id)) return script;
        }
        return null;
    }

    void saveScripts() {
        JSONArray values = new JSONArray();
        for (ScriptRecord script : scripts) {
            // A record whose toJson throws is left out of the stored array, and it is then lost at
            // the next load.
            try {
                values.put(script.toJson());
            } catch (Exception ignored) {
            }
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        preferences.edit().putString(KEY_SCRIPTS, values.toString()).apply();
    }

    void addOrUpdate(ScriptRecord script) {
        ScriptRecord existing = findScript(script.id);
        if (existing == null) {
            // New scripts go to the front of the list. Existing ones are updated in place and keep
            // their position and object identity.
            scripts.add(0, script);
        } else {
            // Every field except id is overwritten from the incoming record, including createdAt.
            existing.title = script.title;
            existing.content = script.content;
            existing.source = script.source;
            existing.sourceTemplateId = script.sourceTemplateId;
            existing.createdAt = script.createdAt;
            existing.updatedAt = script.updatedAt;
            existing.lastUsedAt = script.lastUsedAt;
        }
        saveScripts();
    }

    void deleteScript(String id) {
        // The id is added to deleted whether or not a matching script was found.
        scripts.removeIf(script -> id.equals(script.id));
        deleted.add(id);
        saveScripts();
        saveSet(KEY_DELETED, deleted);
    }

    void clearScripts() {
        for (ScriptRecord script : scripts) {
            // Each id is recorded as deleted before the list is cleared. Otherwise the ids would
            // be lost.
            deleted.add(script.id);
        }
        scripts.clear();
        saveScripts();
        saveSet(KEY_DELETED, deleted);
    }

    Set<String> deletedIds() {
        // A read-only view of the live set, so it reflects later deletes and clears.
        return Collections.unmodifiableSet(deleted);
    }

    void clearDeletedIds() {
        deleted.clear();
        saveSet(KEY_DELETED, deleted);
    }

    boolean isFavorite(String id) {
        return favorites.contains(id);
    }

    void toggleFavorite(String id) {
        // add returns false when the id is already present, and the id is then removed. Calling
        // this twice on a new id leaves the set unchanged.
        if (!favorites.add(id)) favorites.remove(id);
        saveSet(KEY_FAVORITES, favorites);
    }

    int favoriteCount() {
        return favorites.size();
    }

    int unlockedCount() {
        return unlocked.size();
    }

    boolean isUnlocked(String id) {
        // A null or blank id counts as unlocked, so content without a template id is never locked.
        return id == null || id.isBlank() || unlocked.contains(id);
    }

    void unlockTemplate(String id) {
        if (id == null || id.isBlank()) return;
        unlocked.add(id);
        saveSet(KEY_UNLOCKED, unlocked);
    }

    void clearLibraryState() {
        favorites.clear();
        unlocked.clear();
        saveSet(KEY_FAVORITES, favorites);
        saveSet(KEY_UNLOCKED, unlocked);
    }

    boolean privacyGranted() {
        // Only the key's presence matters; the JSON stored under it is never read here.
        return preferences.contains(KEY_PRIVACY);
    }

    void setPrivacyGranted(boolean value) {
        if (value) {
            JSONObject object = new JSONObject();
            try {
                object.put("version", "1.0");
                // The catch only guards the JSON puts. The key is still written, as an empty
                // object if a put failed, so privacyGranted still reports true.
                object.put("agreedAt", System.currentTimeMillis());
            } catch (Exception ignored) {
            }
            preferences.edit().putString(KEY_PRIVACY, object.toString()).apply();
        } else {
            preferences.edit().remove(KEY_PRIVACY).apply();
        }
    }

    /** Stored effective channel code; defaults to "oppo". */
    String effectiveChannelCode() {
        String cached = preferences.getString(KEY_EFFECTIVE_CHANNEL_CODE, null);
        // A stored value is returned as it is. The setter always stores it trimmed and non-blank.
        if (cached != null && !cached.trim().isEmpty()) return cached;
        return "oppo";
    }

    /** Stores an "isoTs|model|type" marker for an AI-generated script. */
    void markAiGenerated(String scriptId, String model, String type) {
        // An empty model string is accepted; only null is rejected. A null type is stored as
        // "unknown".
        if (scriptId == null || scriptId.isEmpty() || model == null) return;
        String iso = iso8601(System.currentTimeMillis());
        // Example: "2024-05-01T09:30:00+08:00|m1|outline", stored under "ai_marker_" plus the
        // script id.
        String payload = iso + "|" + model + "|" + (type == null ? "unknown" : type);
        preferences.edit().putString("ai_marker_" + scriptId, payload).apply();
    }

    /** Returns map "ai_marker_" + scriptId -> isoTs|model|type. */
    Map<String, String> listAiMarkers() {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Finds markers by scanning every key in the shared preferences file, and returns them
            // with the prefix still on the key.
            if (entry.getKey().startsWith("ai_marker_") && entry.getValue() != null) {
                out.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return out;
    }

    void removeAiMarker(String scriptId) {
        if (scriptId == null || scriptId.isEmpty()) return;
        preferences.edit().remove("ai_marker_" + scriptId).apply();
    }

    static String iso8601(long millis) {
        // XXX gives the offset of the default time zone, such as "+08:00", or "Z" at zero offset.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(millis));
    }

    void setEffectiveChannelCode(String code) {
        // A null or blank code falls back to the same default as effectiveChannelCode, so the
        // stored value is never blank.
        String value = code == null || code.trim().isEmpty() ? "oppo" : code.trim();
        preferences.edit().putString(KEY_EFFECTIVE_CHANNEL_CODE, value).apply();
        // Mirror the channel code into the device preferences.
        context.getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE)
                .edit().putString("client_channel_code", value).apply();
    }

    boolean firstPromptCompleted() {
        return preferences.getBoolean(KEY_FIRST_PROMPT, false);
    }

    void markFirstPromptCompleted() {
        preferences.edit().putBoolean(KEY_FIRST_PROMPT, true).apply();
    }

    String lastPromptId() {
        return preferences.getString(KEY_LAST_PROMPT, null);
    }

    void setLastPromptId(String id) {
        preferences.edit().putString(KEY_LAST_PROMPT, id).apply();
    }

    int speed() {
        // Each getter returns its fixed default until savePromptSettings has run once.
        return preferences.getInt(KEY_SPEED, 4);
    }

    int fontSize() {
        return preferences.getInt(KEY_FONT, 28);
    }

    int opacity() {
        return preferences.getInt(KEY_OPACITY, 82);
    }

    String position() {
        return preferences.getString(KEY_POSITION, "top");
    }

    void savePromptSettings(int speed, int fontSize, int opacity, String position) {
        // All four values go through one editor, so they are stored together.
        preferences.edit()
                .putInt(KEY_SPEED, speed)
                .putInt(KEY_FONT, fontSize)
                .putInt(KEY_OPACITY, opacity)
                .putString(KEY_POSITION, position)
                .apply();
    }

    void saveDraft(String editingId, String title, String content) {
        JSONObject object = new JSONObject();
        try {
            // A null editingId is stored as JSON null, so the key stays present in the draft.
            object.put("editingId", editingId == null ? JSONObject.NULL : editingId);
            object.put("title", title);
            object.put("content", content);
            object.put("savedAt", System.currentTimeMillis());
            preferences.edit().putString(KEY_DRAFT, object.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    JSONObject draft() {
        String value = preferences.getString(KEY_DRAFT, null);
        // Returns null both when no draft exists and when the stored text is not valid JSON.
        if (value == null) return null;
        try {
            return new JSONObject(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    void clearDraft() {
        preferences.edit().remove(KEY_DRAFT).apply();
    }

    int aiRemaining() {
        // The day string uses the default time zone, so the quota resets at local midnight.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String day = dayFormat.format(new Date());
        try {
            JSONObject quota = new JSONObject(preferences.getString(KEY_AI_QUOTA, "{}"));
            // A record from an earlier day, or a missing date, gives the full daily allowance of
            // 5.
            if (!day.equals(quota.optString("date"))) return 5;
            // Example: {"date": today, "used": 3} gives 2. A used value of 7 is clamped to 0.
            return Math.max(0, 5 - quota.optInt("used", 0));
        } catch (Exception ignored) {
            return 5;
        }
    }

    void consumeAiUse() {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String day = dayFormat.format(new Date());
        // Adds one to today's count by way of aiRemaining. With 5 left, used becomes 1. With 0
        // left, used becomes 6, and aiRemaining still reports 0.
        int used = 6 - aiRemaining();
        JSONObject quota = new JSONObject();
        try {
            quota.put("date", day);
            quota.put("used", used);
            preferences.edit().putString(KEY_AI_QUOTA, quota.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** Overrides today's local remaining AI count. */
    void setAiRemaining(int remaining) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String day = dayFormat.format(new Date());
        JSONObject quota = new JSONObject();
        try {
            quota.put("date", day);
            // Example: remaining 2 stores used 3. Values above 5 store 0, so aiRemaining reads 5,
            // and negative values read back as 0.
            quota.put("used", Math.max(0, 5 - remaining));
            preferences.edit().putString(KEY_AI_QUOTA, quota.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Whether the user has consented to AI cloud processing. Defaults to false.
     */
    boolean aiCloudConsentGranted() {
        return preferences.getBoolean(KEY_AI_CLOUD_CONSENT, false);
    }

    void setAiCloudConsentGranted(boolean value) {
        preferences.edit().putBoolean(KEY_AI_CLOUD_CONSENT, value).apply();
    }

    private void readSet(String key, Set<String> target) {
        // The set is cleared first, so a missing or malformed key leaves it empty instead of
        // stale.
        target.clear();
        try {
            JSONArray values = new JSONArray(preferences.getString(key, "[]"));
            for (int index = 0; index < values.length(); index += 1) {
                // Empty strings are skipped, and duplicates collapse in the set.
                String value = values.optString(index, "");
                if (!value.isEmpty()) target.add(value);
            }
        } catch (Exception ignored) {
        }
    }

    private void saveSet(String key, Collection<String> values) {
        JSONArray array = new JSONArray();
        // Writes in the set's iteration order, so the stored order is not meaningful.
        for (String value : values) array.put(value);
        preferences.edit().putString(key, array.toString()).apply();
    }
}
