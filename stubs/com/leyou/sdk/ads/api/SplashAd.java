/*
 * Stand-in for the LY ad SDK (outside code, an ad service): a loaded splash ad. showAd puts the
 * placeholder in the container, reports show and exposure, and closes by itself when its
 * countdown ends; a tap on it is a click.
 */
package com.leyou.sdk.ads.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class SplashAd extends StandInAd {
    static final long COUNTDOWN_MS = 3000L;

    private AdInteractionListener listener;

    SplashAd(Context context, String codeId, JSONObject fill) {
        super(context, codeId, fill);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(ViewGroup container) {
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (!isValid()) {
            throw new IllegalStateException("splash ad is not valid");
        }
        shown = true;
        View view = label(title(), 26, Color.rgb(46, 125, 50));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked();
        });
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(() -> {
            if (listener != null) listener.onAdShow();
            if (listener != null) listener.onAdExposure();
        });
        handler.postDelayed(() -> {
            detach(view);
            if (listener != null) listener.onAdClose();
        }, COUNTDOWN_MS);
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClose();

        void onAdExposure();
    }
}
