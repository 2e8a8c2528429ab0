/*
 * Stand-in for the LY ad SDK (outside code, an ad service): how a feed ad's video plays.
 * Auto-play policy 1 starts the video once the ad is exposed; any other policy waits for
 * startVideo.
 */
package com.leyou.sdk.ads.bean;

public final class VideoOption {
    public static final int AUTO_PLAY_ALWAYS = 1;

    private final int autoPlayPolicy;

    private VideoOption(Builder builder) {
        autoPlayPolicy = builder.autoPlayPolicy;
    }

    public int getAutoPlayPolicy() {
        return autoPlayPolicy;
    }

    public static final class Builder {
        private int autoPlayPolicy;

        public Builder setAutoPlayPolicy(int policy) {
            autoPlayPolicy = policy;
            return this;
        }

        /** The placeholder video has no sound, so this is taken and not kept. */
        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
