/*
 * Runs server-directed ad requests through the WindMill SDK for one Android activity and reports
 * outcomes to an EventSink by callback id. requestAd checks consent, fetches the slot's dispatch
 * config over HTTP on a worker thread, and applies session, daily and interval limits kept in
 * SharedPreferences. It then posts to the main thread, which picks a format and walks the sorted
 * platform list as a waterfall, moving to the next entry on init failure, load error or timeout. A
 * per-request AtomicBoolean lets only one final event through, while native ads also send interim
 * ready events. Shown ads are reported to a revenue endpoint once a client token exists, and
 * shutdown drops pending work.
 */
package com.belvozo.yijing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.interstitial.WMInterstitialAd;
import com.velrilio.sdk.interstitial.WMInterstitialAdListener;
import com.velrilio.sdk.interstitial.WMInterstitialAdRequest;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.natives.WMNativeAd;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.natives.WMNativeAdLoadListener;
import com.velrilio.sdk.natives.WMNativeAdRequest;
import com.velrilio.sdk.reward.WMRewardAd;
import com.velrilio.sdk.reward.WMRewardAdListener;
import com.velrilio.sdk.reward.WMRewardAdRequest;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.splash.WMSplashAd;
import com.velrilio.sdk.splash.WMSplashAdListener;
import com.velrilio.sdk.splash.WMSplashAdRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdManager {
    /**
     * Receives outcomes on the main thread. The result is one of unavailable, closed, rewarded,
     * not_rewarded, ready or shown, and the reason is set for unavailable.
     */
    interface EventSink {
        void onAdEvent(String callbackId, String result, String reason);
    }

    private static final String FIXED_APP_CODE = BuildConfig.APP_CODE;
    private static final String TAG = "YjtcAds";
    /**
     * Upper bound on full-screen ads shown during this manager's lifetime. allowRequest refuses a
     * full-screen request once sessionFullscreenCount reaches it, whatever the per-slot limits
     * say.
     */
    private static final int SESSION_FULLSCREEN_CAP = 5;

    private final Activity activity;
    private final Context context;
    private final FrameLayout splashHost;
    private final FrameLayout nativeHost;
    private final FrameLayout secondaryNativeHost;
    private final EventSink eventSink;
    private final AppStore store;
    /**
     * Holds the channel code, client token, per-slot last-request times and per-day show counts.
     * The object is also the lock that allowRequest and recordShown share.
     */
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService networkExecutor = Executors.newCachedThreadPool();
    private final Object sdkLock = new Object();
    /**
     * Callbacks waiting for an in-progress SDK initialization; guarded by sdkLock and drained by
     * completeInitialization.
     */
    private final List<InitCallback> initCallbacks = new ArrayList<>();
    /**
     * Callback ids marked by cancelRequest. Each mark is removed by the first consumeCancellation
     * that finds it.
     */
    private final Set<String> cancelledRequests = ConcurrentHashMap.newKeySet();
    /**
     * Live native ad state per slot code, so a new load or destroyNative can release the previous
     * loader, its data and its host view.
     */
    private final Map<String, NativeRef> nativeRefs = new ConcurrentHashMap<>();
    /**
     * Containers given by registerNativeHost and attachSecondaryNative, looked up by
     * resolveNativeHost.
     */
    private final Map<String, FrameLayout> hostBySlotCode = new ConcurrentHashMap<>();

    private static final String SECONDARY_SLOT = AdSlots.SECONDARY_NATIVE;

    /**
     * Random per-instance id passed to the SDK as the user id and sent to the backend as the
     * device id. A new AdManager gets a new one.
     */
    private final String adSessionId;

    /**
     * These volatile flags are read across the worker and main threads without locking.
     */
    private volatile boolean privacyConsent;
    private volatile boolean fullScreenShowing;
    /**
     * Wall-clock deadline in ms, set by allowSplashFor. It stays 0 until set, so splash requests
     * made before that end with SPLASH_WINDOW_EXPIRED.
     */
    private volatile long splashAllowedUntilMs;
    private volatile boolean closed;
    /**
     * 0 not started, 1 initializing, 2 ready, 3 failed; guarded by sdkLock. State 3 is not final,
     * because the next ensureInitialized starts over.
     */
    private int sdkState;
    /**
     * App id the SDK was started with. Platforms with a different app id are refused with
     * SDK_APP_ID_MISMATCH.
     */
    private String sdkAppId;
    /**
     * Full-screen ads shown so far, bumped by recordShown. It is guarded by the preferences lock
     * and is not persisted.
     */
    private int sessionFullscreenCount;

    AdManager(Activity activity, FrameLayout splashHost, FrameLayout nativeHost, FrameLayout secondaryNativeHost,
              EventSink eventSink, AppStore store) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.splashHost = splashHost;
        this.nativeHost = nativeHost;
        this.secondaryNativeHost = secondaryNativeHost;
        this.eventSink = eventSink;
        this.store = store;
        preferences = context.getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE);
        adSessionId = "ad-" + UUID.randomUUID();
    }

    /**
     * Revoking consent clears native ads on the main thread. Full-screen ads already running are
     * not touched, and new requests fail with PRIVACY_NOT_GRANTED.
     */
    void setPrivacyConsent(boolean granted) {
        privacyConsent = granted;
        if (!granted) {
            mainHandler.post(this::hidePageAds);
        }
    }

    /**
     * True from showAd or splash present until the ad closes or a play error occurs.
     */
    boolean isFullScreenShowing() {
        return fullScreenShowing;
    }

    /**
     * Opens the splash window for durationMs from now; a negative duration counts as 0. Example:
     * allowSplashFor(3000) at time T keeps splashAllowed true until T+3000.
     */
    void allowSplashFor(long durationMs) {
        splashAllowedUntilMs = System.currentTimeMillis() + Math.max(0L, durationMs);
    }

    /**
     * Inclusive, so it still returns true in the deadline millisecond itself.
     */
    private boolean splashAllowed() {
        return System.currentTimeMillis() <= splashAllowedUntilMs;
    }

    /**
     * Returns the stored channel code, or a fixed default when it is missing or only whitespace. A
     * non-blank stored value is returned untrimmed. It is used in the dispatch query, the headers
     * and the revenue payload.
     */
    private String effectiveChannelCode() {
        String channel = preferences.getString("client_channel_code", null);
        return channel == null || channel.trim().isEmpty() ? "oppo" : channel;
    }

    /**
     * Entry point for one ad request; callbackId ties every later event to it. Quick checks run on
     * the caller's thread, the HTTP dispatch on networkExecutor, and the load itself on the main
     * thread through startRequest.
     */
    void requestAd(String callbackId, String slotCode, String expectedType, String rawExtras) {
        Log.d(TAG, "requestAd slot=" + slotCode + " type=" + expectedType + " consent=" + privacyConsent);
        // After shutdown no event is sent at all, not even unavailable.
        if (closed) {
            return;
        }
        if (!privacyConsent) {
            emit(callbackId, "unavailable", "PRIVACY_NOT_GRANTED");
            return;
        }
        if (slotCode == null || slotCode.isBlank()) {
            emit(callbackId, "unavailable", "EMPTY_SLOT_CODE");
            return;
        }
        // The dispatch call blocks on network I/O, so it runs on a pool thread.
        networkExecutor.execute(() -> {
            try {
                DispatchConfig config = fetchDispatch(slotCode.trim(), expectedType);
                // A cancel that arrived during the dispatch call ends the request here with no
                // event.
                if (consumeCancellation(callbackId)) {
                    return;
                }
                // Unmatched slots, and matched slots whose platforms were all filtered out, report
                // the reason set in fetchDispatch.
                if (!config.matched || config.platforms.isEmpty()) {
                    emit(callbackId, "unavailable", config.reason);
                    return;
                }
                // allowRequest also stamps the slot's last-request time. A request that passes
                // here therefore counts toward the interval even if it later gets no fill.
                if (!allowRequest(config)) {
                    emit(callbackId, "unavailable", "FREQUENCY_LIMITED");
                    return;
                }
                JSONObject parsed;
                // Bad or blank extras JSON falls back to an empty object instead of failing the
                // request.
                try {
                    parsed = rawExtras == null || rawExtras.isBlank() ? new JSONObject() : new JSONObject(rawExtras);
                } catch (Exception ignored) {
                    parsed = new JSONObject();
                }
                final JSONObject extras = parsed;
                // SDK objects and views are created on the main thread. A cancel can still arrive
                // between this post and its run, so it is checked again.
                mainHandler.post(() -> {
                    if (!consumeCancellation(callbackId)) {
                        startRequest(callbackId, config, extras);
                    }
                });
            } catch (Exception exception) {
                Log.w(TAG, "dispatch failed for " + slotCode, exception);
                // Network errors, non-2xx statuses and non-zero body codes from fetchDispatch all
                // end here as DISPATCH_ERROR.
                emit(callbackId, "unavailable", "DISPATCH_ERROR");
            }
        });
    }

    /**
     * Null or blank ids are ignored. The mark takes effect only where a later check sees it: after
     * dispatch, before startRequest, on interstitial load success, or when an event is emitted.
     */
    void cancelRequest(String callbackId) {
        if (callbackId != null && !callbackId.isBlank()) {
            cancelledRequests.add(callbackId);
        }
    }

    /**
     * Returns true at most once per cancelRequest call, because remove drops the mark.
     */
    private boolean consumeCancellation(String callbackId) {
        return callbackId != null && cancelledRequests.remove(callbackId);
    }

    void hidePageAds() {
        destroyAllNative();
    }

    View getNativeHost() {
        return nativeHost;
    }

    /**
     * A later call for the same slot code replaces the earlier host; null arguments are ignored.
     */
    synchronized void registerNativeHost(FrameLayout slot, String slotCode) {
        if (slot == null || slotCode == null) return;
        hostBySlotCode.put(slotCode, slot);
    }

    /**
     * Moves secondaryNativeHost into slot and records slot under the secondary slot code.
     */
    synchronized void attachSecondaryNative(FrameLayout slot) {
        if (slot == null || secondaryNativeHost == null) return;
        // A view can have only one parent, so it is detached from any previous container before
        // addView.
        if (secondaryNativeHost.getParent() instanceof ViewGroup) {
            ((ViewGroup) secondaryNativeHost.getParent()).removeView(secondaryNativeHost);
        }
        // The value is in pixels, not dp, because setMinimumHeight takes pixels.
        secondaryNativeHost.setMinimumHeight(240);
        slot.addView(secondaryNativeHost, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // resolveNativeHost answers SECONDARY_SLOT with secondaryNativeHost itself before it looks
        // at this map.
        hostBySlotCode.put(SECONDARY_SLOT, slot);
    }

    /**
     * SECONDARY_SLOT gets its own container, and a slot code given to registerNativeHost gets the
     * host registered for it. Every other slot code shares nativeHost, so two such slots loaded
     * together replace each other's view.
     */
    private FrameLayout resolveNativeHost(String slotCode) {
        if (SECONDARY_SLOT.equals(slotCode)) return secondaryNativeHost;
        FrameLayout registered = hostBySlotCode.get(slotCode);
        if (registered != null) return registered;
        return nativeHost;
    }

    /**
     * Sets closed first so callbacks that check it become no-ops. Then it drops pending timeouts,
     * emits and revenue retries on mainHandler, stops the worker pool and releases native views.
     */
    void shutdown() {
        closed = true;
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running tasks and refuses new ones.
        networkExecutor.shutdownNow();
        hidePageAds();
    }

    /**
     * Asks the backend which ad platforms serve slotCode for this app, channel and version. It
     * throws on HTTP or body errors and returns an unmatched config when data is absent. Otherwise
     * it keeps only WindMill-compatible platforms with non-blank app and slot ids, sorted by
     * order.
     */
    private DispatchConfig fetchDispatch(String slotCode, String type) throws Exception {
        String query = "appCode=" + encode(FIXED_APP_CODE) + "&channelCode=" + encode(effectiveChannelCode())
            + "&versionCode=" + BuildConfig.VERSION_CODE + "&slotCode=" + encode(slotCode);
        HttpURLConnection connection = openConnection("GET", "/api/client/dispatch/slot?" + query);
        int status = connection.getResponseCode();
        // Error statuses are parsed from the error stream. readResponse turns a null stream into
        // {}, which then fails the code check below.
        JSONObject body = new JSONObject(readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
        // Success needs both a 2xx status and code 0 in the body; a missing code reads as -1.
        if (status < 200 || status >= 300 || body.optInt("code", -1) != 0) {
            throw new IllegalStateException(body.optString("message", "dispatch request failed"));
        }
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            return DispatchConfig.unmatched(slotCode, "EMPTY_DISPATCH_DATA");
        }
        DispatchConfig config = new DispatchConfig();
        config.slotCode = slotCode;
        config.matched = data.optBoolean("matched", false);
        // Without a server reason, a matched slot defaults to NO_SUPPORTED_PLATFORM. That reason
        // is what requestAd reports when every platform is filtered out below.
        config.reason = data.optString("reason", config.matched ? "NO_SUPPORTED_PLATFORM" : "NOT_MATCHED");
        // The caller's expected type wins; the server's adType is used only when the caller gave
        // none.
        config.type = canonicalType(type, data.optString("adType", ""));
        // A dailyCap of 0, or a negative server value clamped to 0, means no daily limit.
        config.dailyCap = Math.max(0, data.optInt("dailyCapPerUser", 0));
        // Negative intervals become 0, which disables the interval check. Example: requestInterval
        // 5 with unit MINUTE gives 300000 ms.
        config.requestIntervalMs = intervalMillis(Math.max(0L, data.optLong("requestInterval", 0L)), data.optString("requestIntervalUnit", "SECOND"));

        JSONArray platforms = data.optJSONArray("platforms");
        if (platforms != null) {
            for (int index = 0; index < platforms.length(); index++) {
                JSONObject item = platforms.optJSONObject(index);
                if (item == null) continue;
                PlatformSpec spec = new PlatformSpec();
                spec.code = item.optString("platformCode", "");
                spec.appId = item.optString("platformAppId", "").trim();
                spec.slotId = item.optString("platformSlotId", "").trim();
                // Entries without an order fall back to their 1-based position in the array.
                spec.order = item.optInt("order", index + 1);
                // Timeouts have a floor of 800 ms, and a missing value means 4000 ms. Example: a
                // server value of 500 becomes 800.
                spec.timeoutMs = Math.max(800L, item.optLong("timeoutMs", 4000L));
                // Other platforms, and entries lacking an app or slot id, are dropped without any
                // reason recorded.
                if (supportsWindMill(spec.code) && !spec.appId.isBlank() && !spec.slotId.isBlank()) {
                    config.platforms.add(spec);
                }
            }
        }
        // List.sort is stable, so entries with equal order keep the server's order.
        config.platforms.sort(Comparator.comparingInt(spec -> spec.order));
        return config;
    }

    /**
     * Checks one request against the session full-screen cap, the per-slot daily cap and the
     * per-slot minimum interval, in that order. Only a request that passes all three updates the
     * last-request time.
     */
    private boolean allowRequest(DispatchConfig config) {
        long now = System.currentTimeMillis();
        // Check and update happen under one lock, so two concurrent requests for a slot cannot
        // both pass the interval check.
        synchronized (preferences) {
            if (isFullscreen(config.type) && sessionFullscreenCount >= SESSION_FULLSCREEN_CAP) {
                return false;
            }
            // The count comes from recordShown, so the cap limits shown ads, not requests.
            if (config.dailyCap > 0 && preferences.getInt(dayCountKey(config.slotCode), 0) >= config.dailyCap) {
                return false;
            }
            long last = preferences.getLong("ad_last_request:" + config.slotCode, 0L);
            // Example: interval 30000 ms, last stamp at 10000, now 25000. Since 15000 < 30000, the
            // request is refused.
            if (config.requestIntervalMs > 0L && now - last < config.requestIntervalMs) {
                return false;
            }
            // apply updates the in-memory value at once, so the next check under this lock sees
            // it.
            preferences.edit().putLong("ad_last_request:" + config.slotCode, now).apply();
            return true;
        }
    }

    /**
     * Called from each format's show callback. It bumps the session count for full-screen types
     * and today's per-slot count. Example: the third native ad shown for a slot today leaves its
     * day key at 3.
     */
    private void recordShown(DispatchConfig config) {
        synchronized (preferences) {
            if (isFullscreen(config.type)) {
                sessionFullscreenCount += 1;
            }
            String key = dayCountKey(config.slotCode);
            preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
        }
    }

    /**
     * Runs on the main thread after dispatch. A closed manager or a finishing activity ends the
     * request as ACTIVITY_UNAVAILABLE.
     */
    private void startRequest(String callbackId, DispatchConfig config, JSONObject extras) {
        if (closed || activity.isFinishing()) {
            emit(callbackId, "unavailable", "ACTIVITY_UNAVAILABLE");
            return;
        }
        // One flag per request is shared by every waterfall step. Whichever path finishes first
        // wins, and later callbacks from older steps do nothing.
        AtomicBoolean completed = new AtomicBoolean(false);
        // config.type comes from canonicalType, so Interstitial and anything not matched above go
        // to the interstitial path.
        switch (config.type) {
            case "Splash":
                trySplash(callbackId, config, 0, completed);
                break;
            case "RewardVideo":
                tryReward(callbackId, config, 0, completed);
                break;
            case "Banner":
                tryBanner(callbackId, config, 0, completed);
                break;
            case "Native":
                tryNative(callbackId, config, 0, completed);
                break;
            default:
                tryInterstitial(callbackId, config, 0, completed);
                break;
        }
    }

    /**
     * Starts the shared SDK once and hands callback a single outcome. When the SDK is ready,
     * callback is answered at once on the calling thread while sdkLock is held. During an
     * in-progress start, callback is queued. A mismatched app id fails immediately, so the
     * waterfall skips that platform.
     */
    private void ensureInitialized(PlatformSpec spec, InitCallback callback) {
        synchronized (sdkLock) {
            if (closed) {
                callback.onFailed("MANAGER_CLOSED");
                return;
            }
            if (sdkState == 2) {
                if (spec.appId.equals(sdkAppId)) callback.onReady();
                else callback.onFailed("SDK_APP_ID_MISMATCH");
                return;
            }
            if (sdkState == 1) {
                if (spec.appId.equals(sdkAppId)) initCallbacks.add(callback);
                else callback.onFailed("SDK_APP_ID_MISMATCH");
                return;
            }
            // Covers both not started and previously failed: this call claims the start, so
            // concurrent callers queue instead of starting again.
            sdkState = 1;
            sdkAppId = spec.appId;
            initCallbacks.add(callback);
        }
        // The SDK calls run outside sdkLock. Their listener comes back through
        // completeInitialization, which takes the lock again.
        try {
            WindMillAd ads = WindMillAd.sharedAds();
            ads.setDebugEnable(false);
            // Personalized and programmatic recommendation are turned off, and the SDK sees only
            // the per-instance session id.
            ads.setUserId(adUserId());
            ads.setPersonalizedAdvertisingOn(false);
            ads.setProgrammaticRecommendOn(false);

            WMAdConfig config = new WMAdConfig.Builder()
                .appId(spec.appId)
                .build();

            ads.startWithAppId(context, spec.appId, config, new WindMillAd.WindMillAdInitListener() {
                @Override
                public void onInitSuccess() {
                    completeInitialization(true, null);
                }

                @Override
                public void onInitFailed(int errorCode, String message) {
                    completeInitialization(false, "SDK_INIT_" + errorCode + ":" + message);
                }
            });
        } catch (Throwable error) {
            // A thrown error is treated like an init failure, so queued callbacks move on to their
            // next platform.
            completeInitialization(false, "SDK_INIT_EXCEPTION");
            Log.e(TAG, "WindMill initialization failed", error);
        }
    }

    /**
     * Sets the final state and takes the waiting callbacks under the lock. It then runs them on
     * the main thread outside the lock, after the list has been cleared.
     */
    private void completeInitialization(boolean success, String reason) {
        List<InitCallback> callbacks;
        synchronized (sdkLock) {
            sdkState = success ? 2 : 3;
            callbacks = new ArrayList<>(initCallbacks);
            initCallbacks.clear();
        }
        mainHandler.post(() -> {
            for (InitCallback callback : callbacks) {
                if (success) callback.onReady();
                else callback.onFailed(reason == null ? "SDK_INIT_FAILED" : reason);
            }
        });
    }

    /**
     * One waterfall step: past the last platform it ends with NO_FILL. Otherwise it initializes
     * for the platform at index and loads, or moves to index+1 if initialization fails. Example:
     * with two platforms that both fail, index reaches 2 and NO_FILL is reported.
     */
    private void tryInterstitial(String callbackId, DispatchConfig config, int index, AtomicBoolean completed) {
        if (completed.get()) return;
        if (index >= config.platforms.size()) {
            finishOnce(callbackId, completed, "unavailable", "NO_FILL");
            return;
        }
        PlatformSpec spec = config.platforms.get(index);
        ensureInitialized(spec, new InitCallback() {
            @Override public void onReady() { loadInterstitial(callbackId, config, spec, index, completed); }
            @Override public void onFailed(String reason) { tryInterstitial(callbackId, config, index + 1, completed); }
        });
    }

    /**
     * Loads one interstitial and shows it as soon as it is ready. The request ends as closed after
     * display; a load error, timeout, not-ready ad or play error moves on to the next platform.
     */
    private void loadInterstitial(String callbackId, DispatchConfig config, PlatformSpec spec, int index, AtomicBoolean completed) {
        WMInterstitialAd ad = new WMInterstitialAd(activity,
            new WMInterstitialAdRequest(spec.slotId, adUserId(), Collections.emptyMap()));
        // Per-attempt guard: whichever of the timeout, load success or load error comes first
        // handles the attempt, and the others return.
        AtomicBoolean loadFinished = new AtomicBoolean(false);
        // Fires after spec.timeoutMs if the SDK has not answered; the pending ad is destroyed
        // before the next platform is tried.
        Runnable timeout = () -> {
            if (loadFinished.compareAndSet(false, true) && !completed.get()) {
                ad.destroy();
                tryInterstitial(callbackId, config, index + 1, completed);
            }
        };

        WMInterstitialAdListener listener = new WMInterstitialAdListener() {
            @Override public void onInterstitialAdLoadSuccess(String placementId) {
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                mainHandler.removeCallbacks(timeout);
                // A request cancelled during loading ends here without any event, and the ad is
                // discarded.
                if (consumeCancellation(callbackId)) {
                    completed.set(true);
                    ad.destroy();
                    return;
                }
                // A success that reports not ready is treated as a failure of this platform.
                if (!ad.isReady()) {
                    ad.destroy();
                    tryInterstitial(callbackId, config, index + 1, completed);
                    return;
                }
                // Set before showAd so that isFullScreenShowing is true during the show.
                fullScreenShowing = true;
                ad.showAd(activity, new HashMap<>());
            }

            @Override public void onInterstitialAdLoadError(WindMillError error, String placementId) {
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                mainHandler.removeCallbacks(timeout);
                ad.destroy();
                tryInterstitial(callbackId, config, index + 1, completed);
            }

            // Only an actual play start counts toward caps and revenue; a loaded but unshown ad
            // does not.
            @Override public void onInterstitialAdPlayStart(AdInfo info) {
                recordShown(config);
                reportRevenue(config, spec, "Interstitial", info);
            }

            @Override public void onInterstitialAdPlayEnd(AdInfo info) {}

            // A play error after a successful load falls through to the next platform, so the
            // request can still end with another platform's ad.
            @Override public void onInterstitialAdPlayError(WindMillError error, String placementId) {
                fullScreenShowing = false;
                ad.destroy();
                tryInterstitial(callbackId, config, index + 1, completed);
            }

            @Override public void onInterstitialAdClicked(AdInfo info) {}

            @Override public void onInterstitialAdClosed(AdInfo info) {
                fullScreenShowing = false;
                ad.destroy();
                finishOnce(callbackId, completed, "closed", null);
            }
        };
        ad.setInterstitialAdListener(listener);
        mainHandler.postDelayed(timeout, spec.timeoutMs);
        ad.loadAd();
    }

    /**
     * Same waterfall as tryInterstitial, for rewarded video.
     */
    private void tryReward(String callbackId, DispatchConfig config, int index, AtomicBoolean completed) {
        if (completed.get()) return;
        if (index >= config.platforms.size()) {
            finishOnce(callbackId, completed, "unavailable", "NO_FILL");
            return;
        }
        PlatformSpec spec = config.platforms.get(index);
        ensureInitialized(spec, new InitCallback() {
            @Override public void onReady() { loadReward(callbackId, config, spec, index, completed); }
            @Override public void onFailed(String reason) { tryReward(callbackId, config, index + 1, completed); }
        });
    }

    /**
     * Works like loadInterstitial, but also tracks whether a reward was granted, which decides the
     * closing result.
     */
    private void loadReward(String callbackId, DispatchConfig config, PlatformSpec spec, int index, AtomicBoolean completed) {
        WMRewardAd ad = new WMRewardAd(activity,
            new WMRewardAdRequest(spec.slotId, adUserId(), Collections.emptyMap()));
        AtomicBoolean loadFinished = new AtomicBoolean(false);
        AtomicBoolean rewarded = new AtomicBoolean(false);
        Runnable timeout = () -> {
            if (loadFinished.compareAndSet(false, true) && !completed.get()) {
                ad.destroy();
                tryReward(callbackId, config, index + 1, completed);
            }
        };

        WMRewardAdListener listener = new WMRewardAdListener() {
            @Override public void onVideoAdLoadSuccess(String placementId) {
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                mainHandler.removeCallbacks(timeout);
                if (!ad.isReady()) {
                    ad.destroy();
                    tryReward(callbackId, config, index + 1, completed);
                    return;
                }
                fullScreenShowing = true;
                ad.showAd(activity, new HashMap<>());
            }

            @Override public void onVideoAdLoadError(WindMillError error, String placementId) {
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                mainHandler.removeCallbacks(timeout);
                ad.destroy();
                tryReward(callbackId, config, index + 1, completed);
            }

            @Override public void onVideoAdPlayStart(AdInfo info) {
                recordShown(config);
                reportRevenue(config, spec, "RewardVideo", info);
            }

            @Override public void onVideoAdPlayEnd(AdInfo info) {}

            @Override public void onVideoAdPlayError(WindMillError error, String placementId) {
                fullScreenShowing = false;
                ad.destroy();
                tryReward(callbackId, config, index + 1, completed);
            }

            @Override public void onVideoRewarded(AdInfo info, WMRewardInfo rewardInfo) {
                // A missing rewardInfo counts as rewarded; otherwise the SDK's isReward flag
                // decides.
                if (rewardInfo == null || rewardInfo.isReward()) rewarded.set(true);
            }

            @Override public void onVideoAdClicked(AdInfo info) {}

            @Override public void onVideoAdClosed(AdInfo info) {
                fullScreenShowing = false;
                ad.destroy();
                // The result is rewarded only if onVideoRewarded set the flag before close.
                finishOnce(callbackId, completed, rewarded.get() ? "rewarded" : "not_rewarded", null);
            }
        };
        ad.setRewardAdListener(listener);
        mainHandler.postDelayed(timeout, spec.timeoutMs);
        ad.loadAd();
    }

    /**
     * Splash waterfall step. It re-checks the display window, so a retry after the window closed
     * ends with SPLASH_WINDOW_EXPIRED instead of trying more platforms.
     */
    private void trySplash(String callbackId, DispatchConfig config, int index, AtomicBoolean completed) {
        if (completed.get()) return;
        if (!splashAllowed()) {
            splashHost.removeAllViews();
            splashHost.setVisibility(View.GONE);
            finishOnce(callbackId, completed, "unavailable", "SPLASH_WINDOW_EXPIRED");
            return;
        }
        if (index >= config.platforms.size()) {
            splashHost.setVisibility(View.GONE);
            finishOnce(callbackId, completed, "unavailable", "NO_FILL");
            return;
        }
        PlatformSpec spec = config.platforms.get(index);
        ensureInitialized(spec, new InitCallback() {
            @Override public void onReady() { loadSplash(callbackId, config, spec, index, completed); }
            @Override public void onFailed(String reason) { trySplash(callbackId, config, index + 1, completed); }
        });
    }

    /**
     * Loads and shows a splash in splashHost. The load timeout (next platform), the display
     * deadline (whole request ends) and the SDK callbacks race, and loadFinished lets only the
     * first of them act.
     */
    private void loadSplash(String callbackId, DispatchConfig config, PlatformSpec spec, int index, AtomicBoolean completed) {
        // Checked again because SDK initialization may have taken long enough for the window to
        // close.
        if (!splashAllowed()) {
            splashHost.removeAllViews();
            splashHost.setVisibility(View.GONE);
            finishOnce(callbackId, completed, "unavailable", "SPLASH_WINDOW_EXPIRED");
            return;
        }
        splashHost.removeAllViews();
        splashHost.setVisibility(View.VISIBLE);
        WMSplashAd ad = new WMSplashAd(activity,
            new WMSplashAdRequest(spec.slotId, adUserId(), Collections.emptyMap()));
        AtomicBoolean loadFinished = new AtomicBoolean(false);
        // The splash load timeout is at least 5 s; e.g. a 4000 ms platform timeout waits 5000 ms.
        long timeoutMs = Math.max(spec.timeoutMs, 5000L);
        Runnable timeout = () -> {
            if (loadFinished.compareAndSet(false, true) && !completed.get()) {
                ad.destroy();
                splashHost.setVisibility(View.GONE);
                trySplash(callbackId, config, index + 1, completed);
            }
        };
        // Unlike timeout, this ends the whole request rather than trying the next platform.
        Runnable displayDeadline = () -> {
            if (loadFinished.compareAndSet(false, true) && !completed.get()) {
                mainHandler.removeCallbacks(timeout);
                ad.destroy();
                splashHost.removeAllViews();
                splashHost.setVisibility(View.GONE);
                finishOnce(callbackId, completed, "unavailable", "SPLASH_WINDOW_EXPIRED");
            }
        };

        ad.setSplashAdListener(new WMSplashAdListener() {
            // Nothing to do here: loadAdAndShow displays the ad itself, and success is handled on
            // present.
            @Override public void onSplashAdSuccessLoad(String placementId) {
            }

            @Override public void onSplashAdFailToLoad(WindMillError error, String placementId) {
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                mainHandler.removeCallbacks(timeout);
                mainHandler.removeCallbacks(displayDeadline);
                ad.destroy();
                splashHost.setVisibility(View.GONE);
                trySplash(callbackId, config, index + 1, completed);
            }

            // Presentation can happen after the window closed. In that case the ad is torn down
            // and reported as expired, and it is neither counted nor reported as revenue.
            @Override public void onSplashAdSuccessPresent(AdInfo info) {
                if (!splashAllowed()) {
                    // compareAndSet fails if a timer already claimed the attempt; the timeout is
                    // removed only when this callback wins.
                    if (loadFinished.compareAndSet(false, true)) mainHandler.removeCallbacks(timeout);
                    mainHandler.removeCallbacks(displayDeadline);
                    ad.destroy();
                    splashHost.removeAllViews();
                    splashHost.setVisibility(View.GONE);
                    finishOnce(callbackId, completed, "unavailable", "SPLASH_WINDOW_EXPIRED");
                    return;
                }
                if (loadFinished.compareAndSet(false, true)) mainHandler.removeCallbacks(timeout);
                mainHandler.removeCallbacks(displayDeadline);
                fullScreenShowing = true;
                recordShown(config);
                reportRevenue(config, spec, "Splash", info);
            }

            // Fails over like a load error, and is ignored once something else has claimed the
            // attempt.
            @Override public void onSplashAdFailToPresent(WindMillError error, String placementId) {
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                fullScreenShowing = false;
                mainHandler.removeCallbacks(timeout);
                mainHandler.removeCallbacks(displayDeadline);
                ad.destroy();
                splashHost.setVisibility(View.GONE);
                trySplash(callbackId, config, index + 1, completed);
            }

            @Override public void onSplashAdClicked(AdInfo info) {}

            // Not guarded by loadFinished, since it follows a present that already claimed the
            // attempt.
            @Override public void onSplashClosed(AdInfo info) {
                fullScreenShowing = false;
                mainHandler.removeCallbacks(displayDeadline);
                ad.destroy();
                splashHost.removeAllViews();
                splashHost.setVisibility(View.GONE);
                finishOnce(callbackId, completed, "closed", null);
            }
        });

        // Example: after allowSplashFor(3000), if this line runs 1000 ms later the display
        // deadline is about 2000 ms out, against a 5000 ms load timeout. The deadline therefore
        // fires first if nothing shows. Math.max keeps that delay at least 1 ms.
        mainHandler.postDelayed(timeout, timeoutMs);
        // Give up on the splash once the allowed display window has passed.
        mainHandler.postDelayed(displayDeadline, Math.max(1L, splashAllowedUntilMs - System.currentTimeMillis()));
        // Loading is queued on the host, so it starts after the host has been cleared and made
        // visible.
        splashHost.post(() -> ad.loadAdAndShow(splashHost));
    }

    /**
     * Banners are not served: every Banner request ends with BANNER_DISABLED.
     */
    private void tryBanner(String callbackId, DispatchConfig config, int index, AtomicBoolean completed) {
        if (completed.get()) return;
        finishOnce(callbackId, completed, "unavailable", "BANNER_DISABLED");
    }

    /**
     * Native waterfall step. On NO_FILL, any native ad still held for this slot is destroyed as
     * well.
     */
    private void tryNative(String callbackId, DispatchConfig config, int index, AtomicBoolean completed) {
        if (completed.get()) return;
        if (index >= config.platforms.size()) {
            destroyNative(config.slotCode);
            finishOnce(callbackId, completed, "unavailable", "NO_FILL");
            return;
        }
        PlatformSpec spec = config.platforms.get(index);
        ensureInitialized(spec, new InitCallback() {
            @Override public void onReady() { loadNative(callbackId, config, spec, index, completed); }
            @Override public void onFailed(String reason) { tryNative(callbackId, config, index + 1, completed); }
        });
    }

    private void loadNative(String callbackId, DispatchConfig config, PlatformSpec spec, int index, AtomicBoolean completed) {
        // Any earlier native ad for this slot code is released first, so computeIfAbsent below
        // creates a fresh ref.
        destroyNative(config.slotCode);
        WMNativeAd ad = new WMNativeAd(activity,
                new WMNativeAdRequest(spec.slotId, adUserId(), Collections.emptyMap()));
        // The callback id and host are stored so destroyNative can clear the right container
        // later.
        NativeRef ref = nativeRefs.computeIfAbsent(config.slotCode, k -> new NativeRef());
        ref.ad = ad;
        ref.slotCode = config.slotCode;
        ref.callbackId = callbackId;
        ref.host = resolveNativeHost(config.slotCode);
        Log.d(TAG, "native loading slot=" + spec.slotId + " slotCode=" + config.slotCode + " timeout=" + spec.timeoutMs);

        AtomicBoolean loadFinished = new AtomicBoolean(false);
        // A newer loadNative for the same slot replaces the ref's ad. An older timeout then finds
        // a different ad and does nothing.
        Runnable timeout = () -> {
            NativeRef current = nativeRefs.get(config.slotCode);
            if (loadFinished.compareAndSet(false, true) && current != null && current.ad == ad) {
                destroyNative(config.slotCode);
                tryNative(callbackId, config, index + 1, completed);
            }
        };

        ad.setNativeAdLoadListener(new WMNativeAdLoadListener() {
            @Override
            public void onFeedAdLoad(List<WMNativeAdData> dataList, String placementId) {
                Log.d(TAG, "native load success placement=" + placementId + " slotCode=" + config.slotCode + " count=" + (dataList == null ? 0 : dataList.size()));
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                mainHandler.removeCallbacks(timeout);
                // A null or empty list counts as no fill for this platform.
                if (dataList == null || dataList.isEmpty()) {
                    destroyNative(config.slotCode);
                    tryNative(callbackId, config, index + 1, completed);
                    return;
                }
                // Only the first ad is rendered; loadAd(1) asks for one.
                showNativeData(callbackId, config, spec, dataList.get(0), completed);
            }

            @Override
            public void onError(WindMillError error, String placementId) {
                Log.w(TAG, "native load error placement=" + placementId + " slotCode=" + config.slotCode + " error=" + error);
                if (!loadFinished.compareAndSet(false, true) || completed.get()) return;
                mainHandler.removeCallbacks(timeout);
                destroyNative(config.slotCode);
                tryNative(callbackId, config, index + 1, completed);
            }
        });

        // Native loads wait at least 8000 ms; e.g. a 4000 ms platform timeout becomes 8000.
        mainHandler.postDelayed(timeout, Math.max(8000L, spec.timeoutMs));
        ad.loadAd(1);
    }

    /**
     * Renders one native ad into the slot's container, using either the SDK's express view or a
     * card built here, and emits ready once a view is in place. The request completes later: shown
     * on exposure, or unavailable on a render error.
     */
    private void showNativeData(String callbackId, DispatchConfig config, PlatformSpec spec, WMNativeAdData data, AtomicBoolean completed) {
        // Each slot renders into its own FrameLayout
        FrameLayout slot = resolveNativeHost(config.slotCode);
        // Reuses the ref that loadNative created, or makes one if it is gone, so destroyNative can
        // release the data.
        NativeRef ref = nativeRefs.computeIfAbsent(config.slotCode, k -> new NativeRef());
        ref.data = data;
        ref.host = slot;
        ref.slotCode = config.slotCode;
        slot.removeAllViews();
        slot.setVisibility(View.VISIBLE);

        // The listener is set before render() below, so render callbacks raised during that call
        // reach it.
        data.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
            // Exposure, not load or render, counts a native ad as shown for caps and revenue, and
            // it finishes the request.
            @Override public void onADExposed(AdInfo info) {
                recordShown(config);
                reportRevenue(config, spec, "Native", info);
                finishOnce(callbackId, completed, "shown", null);
            }

            // The view may arrive here after render() returns. A view that already has a parent is
            // skipped so it is not added twice.
            @Override public void onADRenderSuccess(AdInfo info, View view, float width, float height) {
                if (view != null && view.getParent() == null) {
                    slot.removeAllViews();
                    slot.addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    emit(callbackId, "ready", null);
                }
            }

            // A render error ends the whole request; it does not fail over to the next platform.
            @Override public void onADError(AdInfo info, WindMillError error) {
                destroyNative(config.slotCode);
                finishOnce(callbackId, completed, "unavailable", "NATIVE_RENDER_ERROR");
            }

            @Override public void onADClicked(AdInfo info) {}
        });

        // Express ads bring their own view. If the view is already available with no parent it is
        // added now; otherwise onADRenderSuccess adds it.
        if (data.isExpressAd()) {
            data.render();
            View expressView = data.getExpressAdView();
            if (expressView != null && expressView.getParent() == null) {
                slot.addView(expressView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                emit(callbackId, "ready", null);
            }
            return;
        }

        // Self-rendered path: a rounded white card with optional media on top, then title,
        // description, an ad badge and a call-to-action button.
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, 0, 0, dp(12));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setStroke(dp(1), Color.rgb(230, 232, 242));
        cardBackground.setCornerRadius(dp(16));
        card.setBackground(cardBackground);
        card.setClipToOutline(true);

        // Empty when the ad has no usable image URL.
        String imageUrl = resolveNativeMediaUrl(data);
        FrameLayout mediaHost = new FrameLayout(activity);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(Color.rgb(242, 243, 249));
        placeholder.setCornerRadii(new float[]{dp(16), dp(16), dp(16), dp(16), 0, 0, 0, 0});
        mediaHost.setBackground(placeholder);
        // The media area is kept when there is an image URL, or when the ad is a draw ad that
        // binds its own media.
        boolean showMedia = !imageUrl.isBlank() || data.isNativeDrawAd();
        if (showMedia) {
            card.addView(mediaHost, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));
        }
        // Image ads fetch their bitmap from the URL. Otherwise the SDK binds its media view into
        // mediaHost, and a failure there just leaves the placeholder.
        if (!imageUrl.isBlank()) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("广告图片");
            mediaHost.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadNativeImage(image, imageUrl);
        } else {
            try {
                data.bindMediaView(activity, mediaHost);
            } catch (Throwable error) {
                Log.w(TAG, "native media binding failed", error);
            }
        }

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(16), dp(12), dp(16), 0);
        card.addView(copy, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(activity);
        // Fixed fallback labels are used when the ad gives no title or button text.
        title.setText(data.getTitle() == null ? "广告" : data.getTitle());
        title.setTextColor(Color.rgb(35, 32, 80));
        title.setTextSize(17);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title);

        TextView description = new TextView(activity);
        description.setText(data.getDesc() == null ? "" : data.getDesc());
        description.setTextColor(Color.rgb(115, 112, 145));
        description.setTextSize(13);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = dp(5);
        copy.addView(description, descriptionParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dp(10);
        copy.addView(footer, footerParams);

        TextView badge = new TextView(activity);
        badge.setText("广告");
        badge.setTextColor(Color.rgb(145, 141, 166));
        badge.setTextSize(10);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(Color.rgb(245, 244, 250));
        badgeBackground.setStroke(dp(1), Color.rgb(224, 221, 235));
        badgeBackground.setCornerRadius(dp(4));
        badge.setBackground(badgeBackground);
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        footer.addView(badge, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cta = new Button(activity);
        String ctaText = data.getCTAText();
        cta.setText(ctaText == null || ctaText.isBlank() ? "查看详情" : ctaText);
        cta.setTextSize(13);
        cta.setTextColor(Color.WHITE);
        cta.setAllCaps(false);
        GradientDrawable ctaBackground = new GradientDrawable();
        ctaBackground.setColor(Color.rgb(91, 76, 232));
        ctaBackground.setCornerRadius(dp(18));
        cta.setBackground(ctaBackground);
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(dp(104), dp(38));
        ctaParams.gravity = Gravity.END;
        ctaParams.leftMargin = dp(10);
        // Weight 1 gives the button the footer space left after the badge, on top of its 104 dp
        // width.
        ctaParams.weight = 1f;
        footer.addView(cta, ctaParams);
        slot.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Ready is sent here, but the request stays open until exposure or a render error.
        emit(callbackId, "ready", null);

        // Card, media and title are passed as interaction views, and only the button as the click
        // view.
        List<View> interactionViews = new ArrayList<>();
        interactionViews.add(card);
        if (showMedia) interactionViews.add(mediaHost);
        interactionViews.add(title);
        List<View> clickViews = new ArrayList<>();
        clickViews.add(cta);
        data.bindViewForInteraction(activity, card, interactionViews, clickViews, null);
    }

    /**
     * Tries the image list, then the plain URL list, then the video cover, and returns the first
     * non-blank URL, or an empty string if none has one. Each source has its own try, so an
     * exception in one still lets the next be tried.
     */
    private String resolveNativeMediaUrl(WMNativeAdData data) {
        try {
            List<WMImage> images = data.getImageList();
            if (images != null) {
                for (WMImage image : images) {
                    if (image != null && image.isValid() && !safe(image.getImageUrl()).isBlank()) {
                        return image.getImageUrl();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            List<String> urls = data.getImageUrlList();
            if (urls != null) {
                for (String url : urls) {
                    if (!safe(url).isBlank()) return url;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            WMImage cover = data.getVideoCoverImage();
            if (cover != null && cover.isValid() && !safe(cover.getImageUrl()).isBlank()) {
                return cover.getImageUrl();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Downloads the bitmap on networkExecutor with 8 s connect and read limits and sets it on the
     * main thread. Null inputs, non-2xx responses, decode failures and errors leave the
     * placeholder, and nothing is set once the manager is closed.
     */
    private void loadNativeImage(ImageView target, String imageUrl) {
        if (target == null || imageUrl == null || imageUrl.isBlank()) return;
        networkExecutor.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.connect();
                if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }
                connection.disconnect();
            } catch (Throwable error) {
                Log.w(TAG, "native image load failed", error);
            }
            if (bitmap != null && !closed) {
                final Bitmap loadedBitmap = bitmap;
                mainHandler.post(() -> {
                    if (!closed) target.setImageBitmap(loadedBitmap);
                });
            }
        });
    }

    /**
     * Builds one revenue event for a shown ad from AdInfo, filling gaps from the platform spec or
     * a random id, then sends it from the worker pool. A null info or a closed manager sends
     * nothing.
     */
    private void reportRevenue(DispatchConfig config, PlatformSpec spec, String adType, AdInfo info) {
        if (info == null || closed) return;
        JSONObject payload = new JSONObject();
        try {
            String adn = safe(info.getNetworkName());
            // Placement and network slot fall back to the configured slot id; a missing load id
            // becomes a fresh random request id.
            String placement = firstNonBlank(info.getPlacementId(), spec.slotId);
            String networkSlot = firstNonBlank(info.getNetworkPlacementId(), spec.slotId);
            String requestId = firstNonBlank(info.getLoadId(), UUID.randomUUID().toString());

            payload.put("appCode", FIXED_APP_CODE);
            payload.put("adShowEventId", UUID.randomUUID().toString());
            payload.put("adShowTime", System.currentTimeMillis());
            payload.put("productId", FIXED_APP_CODE);
            payload.put("packageName", context.getPackageName());
            payload.put("userId", JSONObject.NULL);
            payload.put("deviceId", adUserId());
            payload.put("mediationRitId", placement);
            String normalizedAdn = normalizeAdnName(adn);
            payload.put("adnName", normalizedAdn);
            // The raw network name is sent only when it did not map to a known label; a known
            // label or a blank name sends null.
            payload.put("customAdnName", "other".equals(normalizedAdn) && !adn.isBlank() ? adn : JSONObject.NULL);
            payload.put("adnSlotId", networkSlot);
            payload.put("ritType", adType);
            // eCPM is sent as a BigDecimal; unparsable or negative values become 0.
            payload.put("ecpmRaw", parseEcpm(info.geteCPM()));
            payload.put("biddingType", normalizeBiddingType(info));
            payload.put("adRequestId", requestId);
            payload.put("segmentId", JSONObject.NULL);
            payload.put("channel", effectiveChannelCode());
            payload.put("subChannel", JSONObject.NULL);
            payload.put("abTestId", JSONObject.NULL);
        } catch (Exception exception) {
            Log.w(TAG, "failed to construct ad revenue payload", exception);
            return;
        }

        networkExecutor.execute(() -> postRevenue(payload, 0));
    }

    /**
     * Sends the payload with the stored client token. Example: with no token, attempts 0, 1 and 2
     * each reschedule after 1500 ms and attempt 3 logs and drops the event, so the token has about
     * 4.5 s to appear.
     */
    private void postRevenue(JSONObject payload, int attempt) {
        // Retry a few times while the client token is not yet available.
        String token = preferences.getString("client_token", "");
        if (token.isBlank()) {
            if (attempt < 3 && !closed) {
                mainHandler.postDelayed(() -> networkExecutor.execute(() -> postRevenue(payload, attempt + 1)),
                    1500L);
            } else {
                Log.w(TAG, "ad revenue skipped because client token is not ready");
            }
            return;
        }
        try {
            HttpURLConnection connection = openConnection("POST", "/api/client/ad-revenue");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // The response body is read only for logging. Failures are logged and the event is not
            // retried.
            String response = readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                Log.w(TAG, "ad revenue rejected: HTTP " + status + " " + response);
            }
        } catch (Exception exception) {
            Log.w(TAG, "ad revenue report failed", exception);
        }
    }

    /**
     * Builds a connection to the backend with the shared timeouts and identity headers; the caller
     * sets the body and reads the response. Each call gets a fresh X-Request-Id.
     */
    private HttpURLConnection openConnection(String method, String pathAndQuery) throws Exception {
        // The regex drops one trailing slash from the base, so a path starting with '/' joins with
        // a single slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.AI_API_BASE_URL.replaceAll("/$", "") + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-App-Code", FIXED_APP_CODE);
        connection.setRequestProperty("X-Channel-Code", effectiveChannelCode());
        connection.setRequestProperty("X-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
        connection.setRequestProperty("X-Device-Id", adUserId());
        connection.setRequestProperty("X-Request-Id", UUID.randomUUID().toString());
        return connection;
    }

    /**
     * Releases the native data and loader for slotCode, each in its own try so a throwing destroy
     * still lets the rest run. It then clears and hides the host and forgets the entry. A null
     * slotCode clears every slot; a slot with no entry is left as is.
     */
    private synchronized void destroyNative(String slotCode) {
        if (slotCode == null) { destroyAllNative(); return; }
        NativeRef ref = nativeRefs.get(slotCode);
        if (ref == null) return;
        if (ref.data != null) { try { ref.data.destroy(); } catch (Throwable ignored) {} ref.data = null; }
        if (ref.ad != null) { try { ref.ad.destroy(); } catch (Throwable ignored) {} ref.ad = null; }
        // Falls back to resolveNativeHost when the ref never got a host.
        FrameLayout host = ref.host != null ? ref.host : resolveNativeHost(slotCode);
        if (host != null) { host.removeAllViews(); host.setVisibility(View.GONE); }
        nativeRefs.remove(slotCode);
    }

    /**
     * Copies the keys first because destroyNative removes entries during the loop. The shared and
     * secondary hosts are cleared even when no entry pointed at them, and the nested synchronized
     * call works because monitors are reentrant.
     */
    private synchronized void destroyAllNative() {
        for (String key : new ArrayList<>(nativeRefs.keySet())) destroyNative(key);
        if (nativeHost != null) { nativeHost.removeAllViews(); nativeHost.setVisibility(View.GONE); }
        if (secondaryNativeHost != null) { secondaryNativeHost.removeAllViews(); secondaryNativeHost.setVisibility(View.GONE); }
    }

    /**
     * The single gate for a request's final result: once completed is set, later results for the
     * same request are dropped.
     */
    private void finishOnce(String callbackId, AtomicBoolean completed, String result, String reason) {
        if (completed.compareAndSet(false, true)) emit(callbackId, result, reason);
    }

    /**
     * Delivers on the main thread. The closed and cancellation checks run at delivery time, so an
     * event queued before shutdown or a cancel is dropped.
     */
    private void emit(String callbackId, String result, String reason) {
        mainHandler.post(() -> {
            if (closed || consumeCancellation(callbackId)) return;
            eventSink.onAdEvent(callbackId, result, reason);
        });
    }

    private String deviceId() {
        return store.getDeviceId();
    }

    private String adUserId() {
        // WindMill receives a per-instance session identifier rather than
        // the device identity.
        return adSessionId;
    }

    /**
     * Builds a per-slot, per-day key of the form ad_day_count:<slot>:<yyyyMMdd>. It uses the
     * device's default time zone, so counts restart when the local date changes.
     */
    private String dayCountKey(String slotCode) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(System.currentTimeMillis());
        return "ad_day_count:" + slotCode + ":" + day;
    }

    /**
     * Joins lines without separators, which is enough for JSON; a null stream reads as {}.
     */
    private String readResponse(InputStream input) throws Exception {
        if (input == null) return "{}";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
            return builder.toString();
        }
    }

    /**
     * Form-encodes with UTF-8, so a space becomes '+'.
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Matches codes after lowercasing them and removing underscores. Example: WIND_MILL becomes
     * windmill and matches, while WIND becomes wind and matches only by the exact check.
     */
    private static boolean supportsWindMill(String code) {
        String normalized = safe(code).toLowerCase(Locale.ROOT).replace("_", "");
        return normalized.contains("windmill") || normalized.contains("admore")
            || normalized.contains("sigmob") || normalized.equals("wind") || normalized.equals("tobid");
    }

    /**
     * Maps free-form type text to one of five labels by substring, checked in order, so a value
     * containing both splash and reward becomes Splash. It also matches some non-ASCII keywords,
     * and anything unrecognized, blank included, becomes Interstitial.
     */
    private static String canonicalType(String requested, String server) {
        String value = firstNonBlank(requested, server).toLowerCase(Locale.ROOT);
        if (value.contains("splash") || value.contains("appopen") || value.contains("开屏")) return "Splash";
        if (value.contains("reward") || value.contains("激励")) return "RewardVideo";
        if (value.contains("banner")) return "Banner";
        if (value.contains("native") || value.contains("feed") || value.contains("信息流") || value.contains("原生")) return "Native";
        return "Interstitial";
    }

    /**
     * Banner and Native are the only canonical labels that do not count toward the session
     * full-screen cap.
     */
    private static boolean isFullscreen(String type) {
        return "Splash".equals(type) || "RewardVideo".equals(type) || "Interstitial".equals(type);
    }

    /**
     * The unit is matched by prefix, ignoring case; anything else, including SECOND or blank,
     * means seconds. Example: 2 with unit HOURS gives 7200000 ms.
     */
    private static long intervalMillis(long amount, String unit) {
        String normalized = safe(unit).toUpperCase(Locale.ROOT);
        long scale = 1000L;
        if (normalized.startsWith("MIN")) scale = 60_000L;
        else if (normalized.startsWith("HOUR")) scale = 3_600_000L;
        else if (normalized.startsWith("DAY")) scale = 86_400_000L;
        else if (normalized.startsWith("MILLI")) scale = 1L;
        return amount * scale;
    }

    /**
     * Maps a network name to a fixed label by case-insensitive substring, first match wins;
     * unrecognized or blank names become other.
     */
    private static String normalizeAdnName(String adn) {
        String lower = safe(adn).toLowerCase(Locale.ROOT);
        if (lower.contains("gromore")) return "groMore";
        if (lower.contains("topon")) return "topOn";
        if (lower.contains("windmill") || lower.contains("admore") || lower.contains("sigmob")) return "admore";
        if (lower.contains("kuaishou") || lower.contains("快手") || lower.equals("ks")) return "ksAd";
        if (lower.contains("csj") || lower.contains("pangle") || lower.contains("toutiao") || lower.contains("穿山甲") || lower.contains("字节")) return "oceanEngine";
        if (lower.contains("baidu") || lower.contains("百度")) return "baidu";
        return "other";
    }

    /**
     * Keeps the SDK bid type when it is 1 to 3. Otherwise header bidding maps to 2 and everything
     * else to 1.
     */
    private static int normalizeBiddingType(AdInfo info) {
        int type = info.getBidType();
        if (type >= 1 && type <= 3) return type;
        return info.isHeaderBidding() ? 2 : 1;
    }

    /**
     * Example: 12.5 stays 12.5, -3 becomes 0, and null or n/a becomes 0.
     */
    private static BigDecimal parseEcpm(String value) {
        try {
            BigDecimal ecpm = new BigDecimal(safe(value));
            return ecpm.signum() < 0 ? BigDecimal.ZERO : ecpm;
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns first unchanged when it has text; otherwise returns fallback trimmed, or empty for
     * null.
     */
    private static String firstNonBlank(String first, String fallback) {
        return first == null || first.isBlank() ? safe(fallback) : first;
    }

    /**
     * Null-safe trim that never returns null.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Example: at density 2.75, dp(16) is round(44.0) = 44 px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * ensureInitialized answers each callback through one of these two methods.
     */
    private interface InitCallback {
        void onReady();
        void onFailed(String reason);
    }

    /**
     * Dispatch result for one slot. The defaults describe an unmatched slot with reason
     * NOT_MATCHED and no platforms.
     */
    private static final class DispatchConfig {
        boolean matched;
        String reason = "NOT_MATCHED";
        String slotCode;
        String type;
        int dailyCap;
        /**
         * 0 disables the interval check in allowRequest.
         */
        long requestIntervalMs;
        final List<PlatformSpec> platforms = new ArrayList<>();

        static DispatchConfig unmatched(String slotCode, String reason) {
            DispatchConfig config = new DispatchConfig();
            config.slotCode = slotCode;
            config.reason = reason;
            return config;
        }
    }

    /**
     * One candidate network entry; order sorts the waterfall and timeoutMs is at least 800.
     */
    private static final class PlatformSpec {
        String code;
        String appId;
        String slotId;
        int order;
        long timeoutMs;
    }

    /**
     * Native state per slot code, so destroyNative can release the loader, the loaded data and the
     * host view.
     */
    private static final class NativeRef {
        String slotCode;
        WMNativeAd ad;
        WMNativeAdData data;
        FrameLayout host;
        FrameLayout slot;
        String callbackId;
    }
}
