/* Stand-in for the WindMill mediation SDK (outside code, an ad service): an image of a native ad. */
package com.velrilio.sdk.core.api.ad.feed;

public interface WMImage {
    int getHeight();

    int getWidth();

    String getImageUrl();

    boolean isValid();
}
