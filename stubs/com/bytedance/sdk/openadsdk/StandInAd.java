/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): what every loaded ad shares. Its
 * eCPM, text and interaction type come from the ad data's fill; win and loss notices are kept on
 * the ad (getBidNotices); its placeholder is the creative's title on a solid colour.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

abstract class StandInAd {
    final Context context;
    final String codeId;
    final JSONObject fill;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final String requestId = UUID.randomUUID().toString();
    private final List<String> bidNotices = new ArrayList<>();
    private boolean destroyed;
    private final MediationBaseManager mediationManager = new MediationBaseManager() {
        @Override
        public MediationAdEcpmInfo getBestEcpm() {
            return new MediationAdEcpmInfo(String.valueOf(fill.opt("ecpm")));
        }

        @Override
        public void destroy() {
            StandInAd.this.destroy();
        }
    };

    StandInAd(Context context, String codeId, JSONObject fill) {
        this.context = context;
        this.codeId = codeId;
        this.fill = fill;
    }

    /** "price" is the fill's eCPM as the ad data writes it. */
    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("request_id", requestId);
        info.put("price", fill.opt("ecpm"));
        return info;
    }

    public MediationBaseManager getMediationManager() {
        return mediationManager;
    }

    /**
     * The CSJ SDK sends win and loss results for client bidding to its servers; here they are only
     * kept in order and logged.
     */
    public void win(Double price) {
        note("win " + price);
    }

    public void loss(Double price, String reason, String winner) {
        note("loss " + price + " " + reason + " " + winner);
    }

    /** The win/loss notices this ad was given, in order ("win 1800.0", "loss 2000.0 102 kuai"). */
    public List<String> getBidNotices() {
        return Collections.unmodifiableList(bidNotices);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    boolean isDestroyed() {
        return destroyed;
    }

    int interactionType() {
        return fill.optInt("interactionType", 1);
    }

    TextView label(String text, float sizeSp, int colour) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(colour);
        return view;
    }

    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private void note(String notice) {
        bidNotices.add(notice);
        Log.i(TTAdSdk.TAG, codeId + " bid " + notice);
    }
}
