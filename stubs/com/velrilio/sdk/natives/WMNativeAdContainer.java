/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the container an app renders a native ad into. */
package com.velrilio.sdk.natives;

import android.content.Context;
import android.widget.FrameLayout;

public class WMNativeAdContainer extends FrameLayout {
    public WMNativeAdContainer(Context context) {
        super(context);
    }
}
