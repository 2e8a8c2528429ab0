/*
 * Stand-in for the CSJ ad SDK (outside code, an ad service): the "not interested" choice on an
 * express ad.
 */
package com.bytedance.sdk.openadsdk;

/**
 * Declares only the callback, unlike the SDK's TTAdDislike, which also shows its dislike dialog.
 */
public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int index, String option, boolean enforce);

        void onCancel();

        void onShow();
    }
}
