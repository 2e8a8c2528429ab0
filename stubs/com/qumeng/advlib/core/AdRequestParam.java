/*
 * Stand-in for the Qumeng ad SDK (outside code, an ad service): what one request asks for (slot id,
 * ad type, count, banner container, extras) and the listeners that hear about it.
 */
package com.qumeng.advlib.core;

import android.os.Bundle;
import android.view.ViewGroup;

public final class AdRequestParam {
    final String adslotID;
    final int adType;
    final int adCount;
    final ViewGroup container;
    final Bundle extraBundle;
    final ADLoadListener loadListener;

    private AdRequestParam(Builder builder) {
        adslotID = builder.adslotID;
        adType = builder.adType;
        adCount = builder.adCount;
        container = builder.container;
        extraBundle = builder.extraBundle != null ? builder.extraBundle : new Bundle();
        loadListener = builder.loadListener;
    }

    public interface ADLoadListener {
        void onADLoaded(IMultiAdObject adObject);

        /** errorMsg is JSON: {"err_code":int,"reason_code":int,"err_msg":string}. */
        void onAdFailed(String errorMsg);
    }

    public interface ADInteractionListener {
        void onAdClick();

        void onADExposed();

        void onAdFailed(String errorMsg);

        void onAdClose(Bundle bundle);
    }

    public interface ADRewardVideoListener {
        void onAdShow(Bundle extra);

        void onAdClick(Bundle extra);

        void onAdClose(Bundle extra);

        void onVideoComplete(Bundle extra);

        void onVideoError(Bundle extra);

        void onReward(Bundle extra);

        void onSkippedVideo(Bundle extra);
    }

    public static final class Builder {
        private String adslotID;
        private int adType;
        private int adCount = 1;
        private ViewGroup container;
        private Bundle extraBundle;
        private ADLoadListener loadListener;

        public Builder adslotID(String adslotID) {
            this.adslotID = adslotID;
            return this;
        }

        public Builder adType(int adType) {
            this.adType = adType;
            return this;
        }

        public Builder adCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder adViewContainer(ViewGroup container) {
            this.container = container;
            return this;
        }

        public Builder extraBundle(Bundle extraBundle) {
            this.extraBundle = extraBundle;
            return this;
        }

        public Builder adLoadListener(ADLoadListener loadListener) {
            this.loadListener = loadListener;
            return this;
        }

        public AdRequestParam build() {
            return new AdRequestParam(this);
        }
    }
}
