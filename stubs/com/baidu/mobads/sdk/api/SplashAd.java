/*
 * Stand-in for the Baidu ad SDK (outside code, an ad service): one splash ad. load() answers on
 * the main thread from the ad data's "baidu" fills (a blank ad place id is a parameter error, an
 * id absent from the fills or priced under the bid floor is a no-fill), then caches the
 * creative's image from its URL. show() puts a placeholder (the creative's title on a solid
 * colour, with a skip counter) into the container; it ends by itself when the countdown runs out.
 * The auction's outcome sent to the ad is kept on it.
 */
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.AdData;

public class SplashAd {
    private static final String TAG = "BaiduSplashAd";
    private static final int BACKGROUND = 0xFF2D4BD8;
    private static final int COUNTDOWN_SECONDS = 5;
    private static final ExecutorService CACHE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "baidu-splash-cache");
        thread.setDaemon(true);
        return thread;
    });

    private final String adPlaceId;
    private final RequestParameters parameters;
    private final SplashInteractionListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable countdown = this::tick;

    private int bidFloor;
    private JSONObject fill;
    private String requestId;
    private boolean cached;
    private boolean shown;
    private boolean destroyed;
    private View adView;
    private TextView skipView;
    private int secondsLeft;
    private String biddingNotice;
    private Map<String, Object> biddingNoticeInfo;

    public SplashAd(Context context, String adPlaceId, RequestParameters parameters, SplashInteractionListener listener) {
        this.adPlaceId = adPlaceId;
        this.parameters = parameters != null ? parameters : new RequestParameters.Builder().build();
        this.listener = listener;
    }

    /** Ads priced under the floor (same unit as the eCPM) are not returned. */
    public void setBidFloor(int bidFloor) {
        this.bidFloor = bidFloor;
    }

    public void load() {
        main.post(this::answerLoad);
    }

    private void answerLoad() {
        if (destroyed) {
            return;
        }
        if (TextUtils.isEmpty(adPlaceId)) {
            listener.onAdFailed("request parameter error: adPlaceId is empty");
            return;
        }
        if (BDAdConfig.initializedAppsid() == null) {
            listener.onAdFailed("SDK is not initialised: BDAdConfig.init() has not run");
            return;
        }
        Log.i(TAG, "request " + adPlaceId + " app=" + BDAdConfig.initializedAppsid() + " "
                + MobadsPermissionSettings.describe() + " extras=" + parameters.getExtras()
                + " custExt=" + parameters.getCustExt() + " bidFloor=" + bidFloor);
        JSONObject found = AdData.fill("baidu", adPlaceId);
        if (found == null) {
            listener.onAdFailed("no fill for adPlaceId " + adPlaceId);
            return;
        }
        if (bidFloor > 0 && found.optDouble("ecpm", 0) < bidFloor) {
            listener.onAdFailed("no fill above the bid floor " + bidFloor + " for adPlaceId " + adPlaceId);
            return;
        }
        fill = found;
        requestId = UUID.randomUUID().toString();
        listener.onADLoaded();
        final String image = AdData.url(found.optString("image", ""));
        CACHE.execute(() -> {
            final boolean ok = download(image);
            main.post(() -> {
                if (destroyed) {
                    return;
                }
                cached = ok;
                if (ok) {
                    listener.onAdCacheSuccess();
                } else {
                    listener.onAdCacheFailed();
                }
            });
        });
    }

    private static boolean download(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long size = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    size += n;
                }
            }
            return size > 0;
        } catch (IOException e) {
            Log.w(TAG, "material cache failed: " + url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Loaded with its material cached, and neither shown nor destroyed. */
    public boolean isReady() {
        return fill != null && cached && !shown && !destroyed;
    }

    public double getECPMLevel() {
        return fill == null ? 0 : fill.optDouble("ecpm", 0);
    }

    /** The price as text; empty before a fill. */
    public String getPECPM() {
        return fill == null ? "" : String.valueOf(fill.optInt("ecpm"));
    }

    /** "request_id" is the id of the request that filled; other keys read the creative. */
    public Object getAdDataForKey(String key) {
        if ("request_id".equals(key)) {
            return requestId;
        }
        return fill == null || key == null ? null : fill.opt(key);
    }

    public void show(ViewGroup container) {
        if (!isReady() || container == null) {
            Log.w(TAG, "show ignored: ad not ready or no container");
            return;
        }
        shown = true;
        Context viewContext = container.getContext();
        FrameLayout view = new FrameLayout(viewContext);
        view.setBackgroundColor(BACKGROUND);
        TextView title = new TextView(viewContext);
        title.setText(fill.optString("title") + "\n" + fill.optString("description"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        view.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        skipView = new TextView(viewContext);
        skipView.setTextColor(Color.WHITE);
        skipView.setPadding(24, 12, 24, 12);
        view.addView(skipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.setOnClickListener(v -> {
            listener.onAdClick();
            // No landing page opens here: it counts as closed at once, and the splash ends.
            listener.onLpClosed();
            dismiss();
        });
        skipView.setOnClickListener(v -> {
            listener.onAdSkip();
            dismiss();
        });
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adView = view;
        secondsLeft = COUNTDOWN_SECONDS;
        skipView.setText("跳过 " + secondsLeft);
        listener.onAdPresent();
        listener.onAdExposed();
        main.postDelayed(countdown, 1000);
    }

    private void tick() {
        if (adView == null) {
            return;
        }
        secondsLeft--;
        if (secondsLeft <= 0) {
            dismiss();
            return;
        }
        skipView.setText("跳过 " + secondsLeft);
        main.postDelayed(countdown, 1000);
    }

    private void dismiss() {
        if (removeView()) {
            listener.onAdDismissed();
        }
    }

    private boolean removeView() {
        main.removeCallbacks(countdown);
        View view = adView;
        adView = null;
        if (view == null) {
            return false;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        removeView();
    }

    /** The ad won the auction; secondPrice is what it pays. */
    public void biddingSuccess(String secondPrice, HashMap<String, Object> info) {
        keepNotice("win:" + secondPrice, info);
    }

    /** The ad lost the auction for the given reason code. */
    public void biddingFail(String reason, HashMap<String, Object> info) {
        keepNotice("loss:" + reason, info);
    }

    private void keepNotice(String notice, Map<String, Object> info) {
        biddingNotice = notice;
        biddingNoticeInfo = info == null ? null : new LinkedHashMap<>(info);
        Log.i(TAG, "bidding notice " + adPlaceId + " " + notice + " " + info);
    }

    /** The last auction notice: "win:&lt;price&gt;" or "loss:&lt;reason&gt;", null before any. */
    public String getBiddingNotice() {
        return biddingNotice;
    }

    public Map<String, Object> getBiddingNoticeInfo() {
        return biddingNoticeInfo;
    }

    public RequestParameters getRequestParameters() {
        return parameters;
    }
}
