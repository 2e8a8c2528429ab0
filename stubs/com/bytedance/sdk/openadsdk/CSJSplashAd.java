/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): a loaded splash ad. showSplashView
 * puts the placeholder (the creative's title on a solid colour, with a skip button counting down)
 * into the container; the ad reports its show, a click on it, and its close when the user skips
 * or the five-second countdown ends.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class CSJSplashAd extends StandInAd {
    /** Close types: the user pressed skip, or the countdown ended. */
    public static final int CLOSE_SKIP = 1;
    public static final int CLOSE_COUNTDOWN = 2;
    private static final int COUNTDOWN_SECONDS = 5;

    private SplashAdListener listener;
    private FrameLayout splashView;
    private TextView skipView;
    private boolean closed;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd(Context context, String codeId, JSONObject fill) {
        super(context, codeId, fill);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is ignored here, so no download events ever reach it; the CSJ SDK keeps it and
     * reports the download progress and install of a download-type ad to it.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /** The price the host's auction settled on for this show. */
    public void setPrice(Double price) {
        Log.i(TTAdSdk.TAG, codeId + " show price " + price);
    }

    public void showSplashView(ViewGroup container) {
        if (isDestroyed() || splashView != null || container == null) {
            return;
        }
        Context viewContext = container.getContext();
        splashView = new FrameLayout(viewContext);
        TextView creative = label(fill.optString("title") + "\n" + fill.optString("description"), 24,
                Color.rgb(0x15, 0x65, 0xC0));
        creative.setOnClickListener(v -> {
            if (!closed && listener != null) {
                listener.onSplashAdClick(this);
            }
        });
        splashView.addView(creative, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        skipView = label("", 14, Color.argb(0x80, 0, 0, 0));
        skipView.setPadding(dp(12), dp(6), dp(12), dp(6));
        skipView.setOnClickListener(v -> close(CLOSE_SKIP));
        splashView.addView(skipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        container.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i(TTAdSdk.TAG, codeId + " splash shown: " + fill.optString("title"));
        handler.post(() -> {
            if (listener != null) {
                listener.onSplashAdShow(this);
            }
            tick(COUNTDOWN_SECONDS);
        });
    }

    private void tick(int secondsLeft) {
        if (closed) {
            return;
        }
        if (secondsLeft <= 0) {
            close(CLOSE_COUNTDOWN);
            return;
        }
        skipView.setText("跳过 " + secondsLeft);
        handler.postDelayed(() -> tick(secondsLeft - 1), 1000);
    }

    private void close(int closeType) {
        if (closed || isDestroyed()) {
            return;
        }
        closed = true;
        handler.removeCallbacksAndMessages(null);
        Log.i(TTAdSdk.TAG, codeId + " splash closed, type " + closeType);
        if (listener != null) {
            listener.onSplashAdClose(this, closeType);
        }
    }
}
