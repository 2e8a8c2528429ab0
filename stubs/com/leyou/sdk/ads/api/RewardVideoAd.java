/*
 * Stand-in for the LY ad SDK (outside code, an ad service): a loaded rewarded video. showAd covers
 * the activity with the placeholder and plays for the fill's video duration (5 s without one);
 * then the video completes, the reward is granted and the page closes a moment later.
 */
package com.leyou.sdk.ads.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;

import java.util.UUID;

public class RewardVideoAd extends StandInAd {
    static final long CLOSE_AFTER_REWARD_MS = 1000L;

    private AdInteractionListener listener;

    RewardVideoAd(Context context, String codeId, JSONObject fill) {
        super(context, codeId, fill);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (!isValid()) {
            throw new IllegalStateException("reward video ad is not valid");
        }
        shown = true;
        View view = showFullScreen(activity, Color.rgb(106, 27, 154));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked();
        });
        handler.post(() -> {
            if (listener != null) listener.onAdShow();
        });
        JSONObject video = fill.optJSONObject("video");
        long durationMs = 1000L * (video == null ? 5 : Math.max(1, video.optInt("duration", 5)));
        handler.postDelayed(() -> {
            if (listener != null) listener.onVideoComplete();
            if (listener != null) listener.onReward("{\"codeId\":\"" + codeId + "\",\"transId\":\"" + UUID.randomUUID() + "\"}");
        }, durationMs);
        handler.postDelayed(() -> {
            detach(view);
            if (listener != null) listener.onAdClose();
        }, durationMs + CLOSE_AFTER_REWARD_MS);
    }

    public interface AdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onVideoComplete();

        void onAdClose();

        void onReward(String data);
    }
}
