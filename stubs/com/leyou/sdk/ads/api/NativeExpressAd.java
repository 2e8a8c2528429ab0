/*
 * Stand-in for the LY ad SDK (outside code, an ad service): a loaded express (SDK-rendered)
 * native ad. Its view is the placeholder (title and description on a solid colour) with a close
 * mark; it reports the exposure once the view is attached to a window, a tap as a click and the
 * close mark as a close (the view leaves its parent).
 */
package com.leyou.sdk.ads.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class NativeExpressAd extends StandInAd {
    private AdInteractionListener listener;
    private FrameLayout adView;

    NativeExpressAd(Context context, String codeId, JSONObject fill) {
        super(context, codeId, fill);
    }

    public int getInteractionType() {
        return fill.optInt("interactionType", FeedAd.INTERACTION_BROWSER);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        if (adView == null) {
            adView = new FrameLayout(context);
            TextView body = label(title() + "\n" + fill.optString("description", ""), 16, Color.rgb(0, 121, 107));
            body.setMinHeight(dp(120));
            body.setOnClickListener(v -> {
                if (listener != null && !destroyed) listener.onAdClicked();
            });
            adView.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView.addView(closeMark(v -> {
                shown = true;
                detach(adView);
                if (listener != null) listener.onAdClose();
            }), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP | Gravity.END));
            whenAttached(adView, () -> {
                if (!destroyed && listener != null) listener.onAdShow();
            });
        }
        return adView;
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClose();
    }
}
