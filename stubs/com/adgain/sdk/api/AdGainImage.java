/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): one image of a native ad. A size
 * of 0 means the ad data does not give it.
 */
package com.adgain.sdk.api;

public class AdGainImage {
    private final String imageUrl;
    private final int width;
    private final int height;

    public AdGainImage(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        this.width = width;
        this.height = height;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
