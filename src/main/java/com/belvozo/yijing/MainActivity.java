/*
 * Builds the whole view tree in code: a scrolling page with a status line, a native ad host, the
 * script list and a second ad slot, under a full-screen splash host that starts hidden. onCreate
 * creates the store, the API client and the ad manager, all sharing one AppStore. start runs only
 * after privacy consent, either remembered in the store or given in the dialog. Ad results come
 * back through onAdEvent, which only logs them, and onDestroy shuts the ad manager and the API
 * client down.
 */
package com.belvozo.yijing;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The app's start: builds the page in code, asks once for privacy consent, then opens the splash
 * window, loads the device's scripts from the cloud and fills the page's native ad slots.
 */
public class MainActivity extends Activity implements AdManager.EventSink {
    private static final String TAG = "MainActivity";
    /**
     * How long, in milliseconds, the splash window opened through allowSplashFor stays open; 5000
     * is five seconds.
     */
    private static final long SPLASH_WINDOW_MS = 5000L;

    AppStore store;
    ApiClient apiClient;
    AdManager adManager;
    private TextView status;
    private LinearLayout scriptList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText("悬浮提词器");
        title.setTextSize(22);
        page.addView(title);
        status = new TextView(this);
        page.addView(status);
        FrameLayout nativeHost = new FrameLayout(this);
        page.addView(nativeHost);
        scriptList = new LinearLayout(this);
        scriptList.setOrientation(LinearLayout.VERTICAL);
        page.addView(scriptList);
        FrameLayout secondarySlot = new FrameLayout(this);
        page.addView(secondarySlot);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);

        FrameLayout root = new FrameLayout(this);
        root.addView(scroll);
        FrameLayout splashHost = new FrameLayout(this);
        // The splash host is added after the scroll view, so in the FrameLayout it lies on top and
        // covers the page once made visible.
        splashHost.setVisibility(FrameLayout.GONE);
        root.addView(splashHost, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        store = new AppStore(this);
        apiClient = new ApiClient(this, store);
        // The third host is a new FrameLayout that is never added to the view tree.
        adManager = new AdManager(this, splashHost, nativeHost, new FrameLayout(this), this, store);
        adManager.attachSecondaryNative(secondarySlot);
        if (store.privacyGranted()) {
            start();
        } else {
            status.setText("请先阅读并同意隐私政策");
            // The dialog cannot be cancelled, so it ends only through one of its two buttons.
            // Refusing leaves start uncalled for this activity, so no ads or cloud load run.
            new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setMessage("使用云端同步、AI 写稿和广告服务前，请同意隐私政策。")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    // Consent is saved before start, so the next onCreate skips the dialog and
                    // goes straight to start.
                    store.setPrivacyGranted(true);
                    start();
                })
                .setNegativeButton("不同意", (dialog, which) -> status.setText("未同意隐私政策，云端与广告服务未启用"))
                .show();
        }
    }

    private void start() {
        // Consent reaches the ad manager before any request is made, and the splash window opens
        // before the splash request goes out.
        adManager.setPrivacyConsent(true);
        adManager.allowSplashFor(SPLASH_WINDOW_MS);
        adManager.requestAd("splash", AdSlots.SPLASH, null, null);
        status.setText("正在加载云端脚本…");
        apiClient.initializeAndLoad(result -> {
            // The result can arrive after the activity is gone; in that case the views are not
            // touched.
            if (isDestroyed()) {
                return;
            }
            if (result.optBoolean("ok")) {
                apiClient.mergeRemoteScripts(result);
                status.setText("脚本 " + store.scripts().size() + " 条");
            } else {
                status.setText(result.optString("message", "加载失败"));
            }
            // Runs on both branches, so the list shows whatever the store holds even when the
            // cloud load fails.
            showScripts();
        });
        // The native requests go out as soon as initializeAndLoad returns, without waiting for the
        // scripts to load.
        adManager.requestAd("home_native", AdSlots.HOME_NATIVE, null, null);
        adManager.requestAd("secondary_native", AdSlots.SECONDARY_NATIVE, null, null);
    }

    private void showScripts() {
        scriptList.removeAllViews();
        for (ScriptRecord script : store.sortedScripts()) {
            TextView item = new TextView(this);
            // Each item shows the title and the first line of the trimmed content; null content
            // shows as empty. For example, "  Hi\nthere " shows as "Hi".
            String content = script.content == null ? "" : script.content.trim();
            int lineEnd = content.indexOf('\n');
            item.setText(script.title + "\n" + (lineEnd < 0 ? content : content.substring(0, lineEnd)));
            item.setPadding(0, 12, 0, 12);
            scriptList.addView(item);
        }
    }

    @Override
    public void onAdEvent(String callbackId, String result, String reason) {
        Log.i(TAG, callbackId + " " + result + " " + reason);
    }

    @Override
    protected void onDestroy() {
        // The ad manager is shut down before the API client, and both before super.onDestroy.
        adManager.shutdown();
        apiClient.shutdown();
        super.onDestroy();
    }
}
