/*
 * Feeds ApiClient.mergeRemoteScripts hand-built server answers and checks the AppStore afterwards.
 * Each test starts from three local scripts, older, newer and deleted, all edited and used at
 * LOCAL_UPDATED. remote builds an entry keyed by clientScriptId, and answer wraps entries in the
 * envelope the merge accepts. A remote entry replaces the local one only when its edit time is
 * later. Entries flagged deleted are removed, unknown ids are added, and entries without an id or
 * answers with ok false are ignored. Remote times are given either in the app's offset-free local
 * format or with an explicit offset.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** mergeRemoteScripts: newer remote edits win, older ones are ignored, deleted entries drop. */
@RunWith(RobolectricTestRunner.class)
public class ScriptMergeTest {
    /**
     * Shared edit and use time of every seeded script; each remote time is written relative to it.
     */
    private static final long LOCAL_UPDATED = 1_700_000_000_000L;

    private AppStore store;
    private ApiClient api;

    @Before
    public void setUp() {
        store = new AppStore(RuntimeEnvironment.getApplication());
        api = new ApiClient(RuntimeEnvironment.getApplication(), store);
        for (String id : new String[] {"older", "newer", "deleted"}) {
            store.addOrUpdate(new ScriptRecord(id, "本地", "本地内容", "manual", null, 1L, LOCAL_UPDATED, LOCAL_UPDATED));
        }
    }

    @Test
    public void newerRemoteEditsWinAndOlderOnesAreIgnored() throws Exception {
        api.mergeRemoteScripts(answer(
                // A second before the local edit loses.
                remote("older").put("title", "旧").put("clientUpdatedAt", local("yyyy-MM-dd'T'HH:mm:ss", -1000L)),
                // clientUpdatedAt missing: updatedAt is read instead; content missing becomes "".
                remote("newer").put("title", "新").put("updatedAt", local("yyyy-MM-dd'T'HH:mm:ss.SSS", 1000L))));
        // The older remote edit is rejected entirely: both title and content keep their local
        // values.
        assertEquals("本地", store.findScript("older").title);
        assertEquals("本地内容", store.findScript("older").content);
        ScriptRecord newer = store.findScript("newer");
        assertEquals("新", newer.title);
        assertEquals("", newer.content);
        // The remote updatedAt, read as local time with milliseconds, becomes the edit time:
        // LOCAL_UPDATED + 1000.
        assertEquals(LOCAL_UPDATED + 1000L, newer.updatedAt);
        // The remote entry has no last-use time, so the local one is kept.
        assertEquals(LOCAL_UPDATED, newer.lastUsedAt);
        // A new AppStore over the same application still sees the merged title, which shows the
        // merge was persisted and not only held in memory.
        assertEquals("新", new AppStore(RuntimeEnvironment.getApplication()).findScript("newer").title);
    }

    @Test
    public void deletedEntriesDropLocalScriptsAndUnknownOnesAreAdded() throws Exception {
        // Taken before the merge, so any time the merge fills in with the current time must be at
        // least this.
        long now = System.currentTimeMillis();
        api.mergeRemoteScripts(answer(
                remote("deleted").put("deleted", true),
                remote("fresh").put("title", "新稿").put("content", "正文"),
                new JSONObject().put("title", "没有编号")));
        assertNull(store.findScript("deleted"));
        ScriptRecord fresh = store.findScript("fresh");
        assertEquals("正文", fresh.content);
        assertTrue("missing times take now", fresh.updatedAt >= now && fresh.lastUsedAt == fresh.updatedAt);
        // older, newer and fresh remain. deleted was removed and the entry without clientScriptId
        // was not added, so the count stays at 3.
        assertEquals(3, store.scripts().size());

        // A failed answer changes nothing, even with scripts in it.
        JSONObject failed = answer(remote("older").put("deleted", true)).put("ok", false);
        api.mergeRemoteScripts(failed);
        assertEquals("本地", store.findScript("older").title);
    }

    @Test
    public void remoteTimesWithAnOffsetKeepItOnADeviceOutsideUtc() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // With the default zone away from UTC, any reading that ignored an explicit offset would
        // land on a different instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // The X letter writes UTC as Z, so the edit time is sent as a UTC instant one second
            // after the local edit.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            api.mergeRemoteScripts(answer(remote("newer").put("title", "新")
                    .put("clientUpdatedAt", utc.format(new Date(LOCAL_UPDATED + 1000L)))
                    .put("lastUsedAt", "2023-11-15T06:13:22+08:00")));
        } finally {
            // Restored in finally so a failed merge cannot leave later tests in the Shanghai zone.
            TimeZone.setDefault(deviceZone);
        }
        ScriptRecord newer = store.findScript("newer");
        assertEquals("新", newer.title);
        assertEquals(LOCAL_UPDATED + 1000L, newer.updatedAt);
        assertEquals(LOCAL_UPDATED + 2000L, newer.lastUsedAt);
    }

    /** The app's own time format: local time, no offset. */
    private static String local(String pattern, long fromLocalEdit) {
        // Uses the default zone with no offset letter, matching what the merge reads as local
        // time. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(LOCAL_UPDATED + fromLocalEdit));
    }

    private static JSONObject remote(String id) throws Exception {
        return new JSONObject().put("clientScriptId", id);
    }

    private static JSONObject answer(JSONObject... scripts) throws Exception {
        JSONObject data = new JSONObject().put("scripts", new JSONArray(Arrays.asList(scripts)));
        // The merge reads ok, then body.code "0", then body.data.scripts; the failed case in the
        // tests changes only ok.
        return new JSONObject().put("ok", true).put("body", new JSONObject().put("code", "0").put("data", data));
    }
}
