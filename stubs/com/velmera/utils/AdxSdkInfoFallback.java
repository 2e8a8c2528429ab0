/* Stand-in for the Velmera ad SDK (outside code, an ad service): the exchange info sent when the
 * exchange has none yet (SDK version and OS level only). */
package com.velmera.utils;

import android.os.Build;
import android.util.Base64;

import com.velmera.sdk.VelmeraSdk;

import java.nio.charset.StandardCharsets;

public final class AdxSdkInfoFallback {
    private AdxSdkInfoFallback() {
    }

    public static String buildSdkInfoFallback() {
        String info = "{\"sdk\":\"" + VelmeraSdk.VERSION + "\",\"os\":\"android\",\"api\":" + Build.VERSION.SDK_INT + "}";
        return Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
