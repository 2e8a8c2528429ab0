/*
 * Exercises ApiClient against the BackendServer that the base class starts for each test, using
 * MainActivity instances started in one of two ways. started presets privacy consent, so its
 * start-up init and script load have finished; unconsented does not, so its init never ran. Each
 * test gets its callback's answer through await, which runs the main looper until the answer
 * lands. Every controller goes into launched so endLaunched can tear it down; JUnit runs this
 * class's @After before the base class's, which then stops the backend.
 */
package com.belvozo.yijing;

import static com.belvozo.yijing.BackendTestSupport.await;
import static com.belvozo.yijing.BackendTestSupport.context;
import static com.belvozo.yijing.BackendTestSupport.devicePreferences;
import static com.belvozo.yijing.BackendTestSupport.pageText;
import static com.belvozo.yijing.BackendTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

/** ApiClient's jobs on a live MainActivity against the backend stand-in, and its error codes. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends BackendTestSupport {
    /**
     * Holds every controller the tests create, since these tests do not use the base class's
     * single controller field.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @After
    public void endLaunched() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startShowsTheDevicesScriptsLoadedFromTheBackend() throws Exception {
        // An earlier install on this device synced a script, then the app's data was cleared.
        MainActivity earlier = started();
        earlier.store.addOrUpdate(ScriptRecord.create("script_", "开场白", "第一行\n第二行", "manual", null));
        assertTrue(await(earlier.apiClient::syncScripts).optBoolean("ok"));
        // Clearing the store's preferences and the token and channel, but not device_id, lets the
        // second start come up as the same device, so the script it shows can only have come from
        // the backend.
        context().getSharedPreferences("teleprompter_native_v1", Context.MODE_PRIVATE).edit().clear().commit();
        devicePreferences().edit().remove("client_token").remove("client_channel_code").commit();

        MainActivity activity = started();
        assertTrue(pageText(activity), pageText(activity).contains("开场白\n第一行\n"));
        assertFalse(devicePreferences().getString("client_token", "").isBlank());
        assertEquals("oppo", devicePreferences().getString("client_channel_code", ""));
        assertEquals("oppo", activity.store.effectiveChannelCode());
    }

    @Test
    public void syncSendsScriptsAndDeletionsAndMergesTheAnswer() throws Exception {
        MainActivity activity = started();
        AppStore store = activity.store;
        store.addOrUpdate(new ScriptRecord("s_kept", "留下", "内容", "manual", null, 1000L, 2000L, 3000L));
        store.addOrUpdate(new ScriptRecord("s_gone", "删掉", "内容", "manual", null, 1000L, 2000L, 3000L));
        assertTrue(await(activity.apiClient::syncScripts).optBoolean("ok"));
        // Removing s_kept straight from the list leaves no deletion record, while deleteScript
        // records s_gone's deletion, so the second sync sends a deletion only for s_gone and
        // s_kept can only come back through the merge.
        store.scripts().remove(store.findScript("s_kept"));
        store.deleteScript("s_gone");

        JSONObject answer = await(activity.apiClient::syncScripts);
        activity.apiClient.mergeRemoteScripts(answer);
        ScriptRecord kept = store.findScript("s_kept");
        assertEquals("留下", kept.title);
        // The timestamps given at creation (2000 and 3000) survive the round trip, so merging
        // keeps the server's copy of these fields.
        assertEquals(2000L, kept.updatedAt);
        assertEquals(3000L, kept.lastUsedAt);
        JSONArray remote = answer.getJSONObject("body").getJSONObject("data").getJSONArray("scripts");
        boolean goneMarked = false;
        for (int index = 0; index < remote.length(); index++) {
            JSONObject entry = remote.getJSONObject(index);
            // |= collects the flag over all entries, so the order in which the backend lists
            // scripts does not matter.
            goneMarked |= "s_gone".equals(entry.optString("clientScriptId")) && entry.optBoolean("deleted");
        }
        assertTrue(remote.toString(), goneMarked);
    }

    @Test
    public void aiWritingAnswersTheScriptAndABlankIntentIsAi40001() throws Exception {
        ApiClient api = started().apiClient;
        JSONObject written = await(done -> api.generateAi("generate", "夏季新品直播", "活泼", 60, done));
        assertTrue(written.toString(), written.optBoolean("ok"));
        JSONObject data = written.getJSONObject("body").getJSONObject("data");
        assertTrue(data.getString("title").contains("夏季新品直播"));
        assertTrue(data.getString("content").contains("活泼"));
        assertFalse(data.getString("model").isBlank());

        // An intent of only spaces counts as blank.
        JSONObject blank = await(done -> api.generateAi("generate", "  ", "活泼", 60, done));
        assertFalse(blank.optBoolean("ok"));
        assertEquals("AI_40001", blank.getString("code"));
        assertEquals("请输入写稿需求", blank.getString("message"));
    }

    @Test
    public void syncWithoutAStoredTokenEnds401() throws Exception {
        MainActivity activity = unconsented();
        JSONObject result = await(activity.apiClient::syncScripts);
        assertFalse(result.optBoolean("ok"));
        // Here the code sits at the top of the result, while a server rejection in
        // failuresKeepTheServersCodeOrBecomeAi50301 carries it inside body.
        assertEquals("401", result.getString("code"));
    }

    @Test
    public void initsTokenReplacesAStaleStoredOne() throws Exception {
        // The token is planted before start so the init has to replace it; the later sync
        // succeeding shows the new token is the one used.
        devicePreferences().edit().putString("client_token", "tk_from_an_earlier_server").commit();
        MainActivity activity = started();
        assertTrue(pageText(activity).contains("\n脚本 0 条\n"));
        assertNotEquals("tk_from_an_earlier_server", devicePreferences().getString("client_token", ""));
        assertTrue(await(activity.apiClient::syncScripts).optBoolean("ok"));
    }

    @Test
    public void failuresKeepTheServersCodeOrBecomeAi50301() throws Exception {
        MainActivity activity = unconsented();
        // The unconsented activity never ran init, so the planted token reaches the backend
        // unreplaced and it answers 401.
        devicePreferences().edit().putString("client_token", "tk_never_issued").commit();
        JSONObject rejected = await(activity.apiClient::syncScripts);
        assertFalse(rejected.optBoolean("ok"));
        assertEquals("401", rejected.getJSONObject("body").getString("code"));

        // With the backend stopped the requests cannot connect, and both an AI call and the
        // init-and-load job end with AI_50301.
        backend.stop();
        try {
            JSONObject down = await(done -> activity.apiClient.generateAi("generate", "直播", "活泼", 60, done));
            assertEquals("AI_50301", down.getString("code"));
            assertEquals("AI_50301", await(activity.apiClient::initializeAndLoad).getString("code"));
        } finally {
            // Reassigning backend to a new server lets the base class's @After stop a running one.
            backend = BackendServer.start();
        }
    }

    /** MainActivity waiting for consent, so its start (and init) has not run. */
    private MainActivity unconsented() {
        // Privacy is not preset, so the consent dialog stays open and start-up, including init,
        // does not run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller.get();
    }

    /** MainActivity once its start-up load has ended (status "脚本 N 条" or the error message). */
    private MainActivity started() throws InterruptedException {
        ActivityController<MainActivity> controller = BackendTestSupport.launch();
        launched.add(controller);
        MainActivity activity = controller.get();
        // The loading status goes away both on success and on error, so this returns in either
        // case.
        waitUntil(() -> !pageText(activity).contains("正在加载云端脚本"));
        return activity;
    }
}
