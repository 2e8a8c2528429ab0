/*
 * Stand-in for the LY ad SDK (outside code, an ad service): a loaded banner. Its view is the
 * placeholder with a close mark; it reports the show once the view is attached to a window, a
 * tap as a click, and the close mark as a close (the view leaves its parent).
 */
package com.leyou.sdk.ads.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class BannerAd extends StandInAd {
    private AdInteractionListener listener;
    private FrameLayout adView;

    BannerAd(Context context, String codeId, JSONObject fill) {
        super(context, codeId, fill);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        if (adView == null) {
            adView = new FrameLayout(context);
            View body = label(title(), 16, Color.rgb(239, 108, 0));
            body.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked();
            });
            adView.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            adView.addView(closeMark(v -> {
                // A closed banner is no longer valid.
                shown = true;
                detach(adView);
                if (listener != null) listener.onAdClose();
            }), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP | Gravity.END));
            adView.setMinimumHeight(dp(50));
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
