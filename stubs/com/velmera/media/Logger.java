/* Stand-in for the Velmera ad SDK (outside code, an ad service): its logger, writing to the
 * Android log under "Velmera-" tags. */
package com.velmera.media;

import android.util.Log;

public class Logger {
    private static final String PREFIX = "Velmera-";
    private static volatile boolean verbose;

    public static void setEnableVerbose(boolean enable) {
        verbose = enable;
    }

    public static boolean isEnableVerbose() {
        return verbose;
    }

    public void iLog(String tag, String message) {
        Log.i(PREFIX + tag, String.valueOf(message));
    }

    public void eLog(String tag, String message) {
        Log.e(PREFIX + tag, String.valueOf(message));
    }

    public void eLog(String tag, String message, Throwable throwable) {
        Log.e(PREFIX + tag, String.valueOf(message), throwable);
    }

    public static void e(String tag, String message) {
        Log.e(PREFIX + tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(PREFIX + tag, String.valueOf(message), throwable);
    }

    public static void iInner(String tag, String message) {
        Log.i(PREFIX + tag, String.valueOf(message));
    }

    public static void dInner(String tag, String message) {
        Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void eInner(String tag, String message) {
        Log.e(PREFIX + tag, String.valueOf(message));
    }
}
