/*
 * Stand-in for the LY ad SDK (outside code, an ad service): a loaded interstitial. showAd covers
 * the activity with the placeholder, reports the show, and closes a few seconds later as a user
 * would; a tap on it is a click.
 */
package com.leyou.sdk.ads.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;

public class InterstitialAd extends StandInAd {
    static final long SHOW_MS = 3000L;

    private AdInteractionListener listener;

    InterstitialAd(Context context, String codeId, JSONObject fill) {
        super(context, codeId, fill);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (!isValid()) {
            throw new IllegalStateException("interstitial ad is not valid");
        }
        shown = true;
        View view = showFullScreen(activity, Color.rgb(21, 101, 192));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked();
        });
        handler.post(() -> {
            if (listener != null) listener.onAdShow();
        });
        handler.postDelayed(() -> {
            detach(view);
            if (listener != null) listener.onAdClose();
        }, SHOW_MS);
    }

    public interface AdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdClicked();
    }
}
