/*
 * Stand-in for the LY ad SDK (outside code, an ad service): what every loaded ad shares. Its
 * eCPM and creative come from the ad data's "ly" fill; win and loss notices are kept on the ad
 * (getBidNotices); its placeholder is the creative's title on a solid colour.
 */
package com.leyou.sdk.ads.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.leyou.sdk.ads.AdSdk;
import com.leyou.sdk.ads.interfaces.BiddingAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class StandInAd implements BiddingAd {
    final Context context;
    final String codeId;
    final JSONObject fill;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> bidNotices = new ArrayList<>();
    boolean shown;
    boolean destroyed;

    StandInAd(Context context, String codeId, JSONObject fill) {
        this.context = context;
        this.codeId = codeId;
        this.fill = fill;
    }

    /** The fill's eCPM (in cents, as the ad data writes it). */
    @Override
    public int getEcpm() {
        return fill.optInt("ecpm", 0);
    }

    /** A loaded ad is valid until it is shown or destroyed. */
    public boolean isValid() {
        return !shown && !destroyed;
    }

    @Override
    public void sendWinNotification(int secondPrice) {
        note("win " + secondPrice);
    }

    @Override
    public void sendLossNotification(int winnerPrice) {
        note("loss " + winnerPrice);
    }

    @Override
    public List<String> getBidNotices() {
        return Collections.unmodifiableList(bidNotices);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    String title() {
        return fill.optString("title", "");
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

    /** A close mark for the top end corner of a placeholder. */
    TextView closeMark(View.OnClickListener onClose) {
        TextView close = label("×", 18, Color.argb(96, 0, 0, 0));
        close.setContentDescription("close");
        close.setOnClickListener(onClose);
        return close;
    }

    /** Covers the activity's content with a placeholder, as a full-screen ad page would. */
    View showFullScreen(Activity activity, int colour) {
        TextView view = label(title(), 26, colour);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** Runs action once, on the main thread, after the view is attached to a window. */
    void whenAttached(View view, Runnable action) {
        if (view.isAttachedToWindow()) {
            handler.post(action);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                handler.post(action);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void note(String notice) {
        bidNotices.add(notice);
        Log.i(AdSdk.TAG, codeId + " bid " + notice);
    }
}
