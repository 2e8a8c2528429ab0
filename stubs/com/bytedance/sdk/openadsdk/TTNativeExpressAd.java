/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): a loaded express (SDK-drawn) ad, here
 * a banner. render draws the placeholder (the creative's title on a solid colour, with a dislike
 * "x") at the slot's accepted size; the ad reports its show once the view is on screen, a click on
 * it, and a dislike when the user presses the "x" and picks the first reason.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class TTNativeExpressAd extends StandInAd {
    private static final String DISLIKE_REASON = "不感兴趣";

    private final float widthDp;
    private final float heightDp;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private FrameLayout adView;
    private boolean shown;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context, String codeId, JSONObject fill, float widthDp, float heightDp) {
        super(context, codeId, fill);
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored, unlike the SDK, which uses it to show its dislike dialog.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislikeCallback = callback;
    }

    public View getExpressAdView() {
        return adView;
    }

    public void render() {
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (isDestroyed()) {
                listener.onRenderFail(null, "ad destroyed before render", TTAdNative.ERROR_PARAMETER);
                return;
            }
            if (adView == null) {
                adView = build();
            }
            listener.onRenderSuccess(adView, widthDp, heightDp);
        });
    }

    private FrameLayout build() {
        FrameLayout view = new FrameLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                widthDp > 0 ? dp(widthDp) : ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? dp(heightDp) : dp(50)));
        TextView creative = label(fill.optString("title"), 16, Color.rgb(0x2E, 0x7D, 0x32));
        creative.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(view, interactionType());
            }
        });
        view.addView(creative, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView dislike = label("×", 14, Color.argb(0x80, 0, 0, 0));
        dislike.setPadding(dp(8), 0, dp(8), 0);
        dislike.setOnClickListener(v -> {
            if (dislikeCallback != null) {
                dislikeCallback.onShow();
                Log.i(TTAdSdk.TAG, codeId + " disliked: " + DISLIKE_REASON);
                dislikeCallback.onSelected(0, DISLIKE_REASON, false);
            }
        });
        view.addView(dislike, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown && !isDestroyed() && listener != null) {
                    shown = true;
                    Log.i(TTAdSdk.TAG, codeId + " express ad shown: " + fill.optString("title"));
                    listener.onAdShow(view, interactionType());
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }
}
