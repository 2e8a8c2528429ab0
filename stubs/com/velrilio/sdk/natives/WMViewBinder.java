/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the ids of an app's native ad layout. */
package com.velrilio.sdk.natives;

public class WMViewBinder {
    private final int mediaViewId;

    public WMViewBinder(int mediaViewId) {
        this.mediaViewId = mediaViewId;
    }

    public int getMediaViewId() {
        return mediaViewId;
    }
}
