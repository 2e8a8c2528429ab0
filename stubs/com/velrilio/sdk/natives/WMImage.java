/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the older name of a native ad's image. */
package com.velrilio.sdk.natives;

public interface WMImage extends com.velrilio.sdk.core.api.ad.feed.WMImage {
}
