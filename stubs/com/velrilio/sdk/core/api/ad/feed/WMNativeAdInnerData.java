/* Stand-in for the WindMill mediation SDK (outside code, an ad service): a native ad's inner data (no network here has any). */
package com.velrilio.sdk.core.api.ad.feed;

public interface WMNativeAdInnerData {
}
