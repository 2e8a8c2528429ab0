/* Stand-in for the WindMill mediation SDK (outside code, an ad service): an app's renderer for self-rendered native ads. */
package com.velrilio.sdk.natives;

import android.content.Context;
import android.view.View;

public interface WMNativeAdRender {
    View createView(Context context, int adPatternType);

    void renderAdView(View view, WMNativeAdData data);
}
