/* Stand-in for the Velmera ad SDK (outside code, an ad service): the time stamps of bidding. */
package com.velmera.utils;

import android.os.SystemClock;

public final class FlagUtils {
    private FlagUtils() {
    }

    public static long getBidingTime() {
        return SystemClock.elapsedRealtime();
    }
}
