/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): one ad request's slot (code id,
 * accepted express size in dp, user id).
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private final String codeId;
    private final String userId;
    private final float expressWidth;
    private final float expressHeight;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        userId = builder.userId;
        expressWidth = builder.expressWidth;
        expressHeight = builder.expressHeight;
    }

    String getCodeId() {
        return codeId;
    }

    String getUserId() {
        return userId;
    }

    float getExpressWidth() {
        return expressWidth;
    }

    float getExpressHeight() {
        return expressHeight;
    }

    public static class Builder {
        private String codeId;
        private String userId = "";
        private float expressWidth;
        private float expressHeight;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        /** Deep links are always allowed here: the placeholder creatives carry none. */
        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setUserID(String userId) {
            this.userId = userId == null ? "" : userId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            expressWidth = widthDp;
            expressHeight = heightDp;
            return this;
        }

        /** One fill per code id in the ad data, so a request never yields more than one ad. */
        public Builder setAdCount(int count) {
            return this;
        }

        /** A server bid response; the ad data's fill for the code id is served either way. */
        public Builder withBid(String bidResponse) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
