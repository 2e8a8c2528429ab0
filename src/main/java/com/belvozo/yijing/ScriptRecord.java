/*
 * Holds one saved script with its text, origin and timestamps, and converts it to and from a
 * JSONObject. New records come from create, which stamps all three times with the current
 * millisecond. Stored records are rebuilt by fromJson, which gives any absent field a default so
 * partial objects still load. toJson writes JSON null for the optional fields, and fromJson reads
 * those back as Java null.
 */
package com.belvozo.yijing;

import org.json.JSONException;
import org.json.JSONObject;

final class ScriptRecord {
    String id;
    String title;
    String content;
    String source;
    String sourceTemplateId;
    /**
     * Epoch milliseconds: create and the defaults in fromJson both take them from
     * System.currentTimeMillis.
     */
    long createdAt;
    long updatedAt;
    long lastUsedAt;
    String aiSource;
    String aiModel;
    String aiGeneratedAt;

    ScriptRecord(String id, String title, String content, String source, String sourceTemplateId, long createdAt, long updatedAt, long lastUsedAt) {
        // Leaves the three AI fields null, so records built this way report false from
        // isAiGenerated.
        this(id, title, content, source, sourceTemplateId, createdAt, updatedAt, lastUsedAt, null, null, null);
    }

    ScriptRecord(String id, String title, String content, String source, String sourceTemplateId, long createdAt, long updatedAt, long lastUsedAt, String aiSource, String aiModel, String aiGeneratedAt) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.source = source;
        this.sourceTemplateId = sourceTemplateId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lastUsedAt = lastUsedAt;
        this.aiSource = aiSource;
        this.aiModel = aiModel;
        this.aiGeneratedAt = aiGeneratedAt;
    }

    static ScriptRecord create(String idPrefix, String title, String content, String source, String sourceTemplateId) {
        long now = System.currentTimeMillis();
        // The id is the prefix followed by the creation time, e.g. prefix "script_" at 1700 ms
        // gives "script_1700". Two calls with the same prefix in the same millisecond therefore
        // produce equal ids.
        return new ScriptRecord(idPrefix + now, title, content, source, sourceTemplateId, now, now, now);
    }

    boolean isAiGenerated() {
        // An empty aiSource counts as not AI-generated, the same as null.
        return aiSource != null && !aiSource.isEmpty();
    }

    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("title", title);
        object.put("content", content);
        object.put("source", source);
        // The optional fields are written as JSONObject.NULL rather than skipped, so the key is
        // always present in the output.
        object.put("sourceTemplateId", sourceTemplateId == null ? JSONObject.NULL : sourceTemplateId);
        object.put("createdAt", createdAt);
        object.put("updatedAt", updatedAt);
        object.put("lastUsedAt", lastUsedAt);
        object.put("aiSource", aiSource == null ? JSONObject.NULL : aiSource);
        object.put("aiModel", aiModel == null ? JSONObject.NULL : aiModel);
        object.put("aiGeneratedAt", aiGeneratedAt == null ? JSONObject.NULL : aiGeneratedAt);
        return object;
    }

    static ScriptRecord fromJson(JSONObject object) {
        long now = System.currentTimeMillis();
        // The isNull checks turn both a missing key and a JSON null into Java null for the
        // optional strings. lastUsedAt falls back to updatedAt and then to now, so {"updatedAt":5}
        // loads with lastUsedAt 5.
        return new ScriptRecord(
                object.optString("id", "script_" + now),
                object.optString("title", "未命名台词"),
                object.optString("content", ""),
                object.optString("source", "manual"),
                object.isNull("sourceTemplateId") ? null : object.optString("sourceTemplateId", null),
                object.optLong("createdAt", now),
                object.optLong("updatedAt", now),
                object.optLong("lastUsedAt", object.optLong("updatedAt", now)),
                object.isNull("aiSource") ? null : object.optString("aiSource", null),
                object.isNull("aiModel") ? null : object.optString("aiModel", null),
                object.isNull("aiGeneratedAt") ? null : object.optString("aiGeneratedAt", null)
        );
    }
}
