/*
 * Stand-in for the LY ad SDK (outside code, an ad service): the request of one load. Only the
 * code id picks the fill; the placeholders are drawn to their container, so the accepted sizes
 * and the mute switch are taken and not kept.
 */
package com.leyou.sdk.ads.config;

public final class AdCode {
    private final String codeId;

    private AdCode(Builder builder) {
        codeId = builder.codeId;
    }

    public String getCodeId() {
        return codeId;
    }

    public static final class Builder {
        private String codeId;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        /** Width and height in dp of an SDK-rendered view. */
        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            return this;
        }

        /** Width and height in px of the images. */
        public Builder setImgAcceptedSize(int widthPx, int heightPx) {
            return this;
        }

        public Builder setMute(boolean mute) {
            return this;
        }

        public AdCode build() {
            return new AdCode(this);
        }
    }
}
