/*
 * Stand-in for the LY ad SDK (outside code, an ad service): the SDK's wrapper around a feed ad's
 * own view. It takes the view in (out of any earlier parent) and keeps the click and creative
 * views that FeedAd.registerViewForInteraction(MediaNativeView) wires up.
 */
package com.leyou.sdk.ads.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MediaNativeView extends FrameLayout {
    private final List<View> clickViews = new ArrayList<>();
    private final List<View> creativeViews = new ArrayList<>();

    public MediaNativeView(Context context, ViewGroup adView, List<View> clickViews, List<View> creativeViews) {
        super(context);
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (clickViews != null) {
            this.clickViews.addAll(clickViews);
        }
        if (creativeViews != null) {
            this.creativeViews.addAll(creativeViews);
        }
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }
}
