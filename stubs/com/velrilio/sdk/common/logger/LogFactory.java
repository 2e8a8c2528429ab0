/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the logger adapters write through. */
package com.velrilio.sdk.common.logger;

import android.util.Log;

import com.velrilio.sdk.WindMillAd;

import java.util.function.Supplier;

public final class LogFactory {
    private static final Logger LOGGER = new Logger(false);
    private static final Logger DEBUGGER = new Logger(true);

    private LogFactory() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /** Writes only while WindMillAd's debug switch is on. */
    public static Logger getDebugger() {
        return DEBUGGER;
    }

    public static final class Logger {
        private final boolean debugOnly;

        Logger(boolean debugOnly) {
            this.debugOnly = debugOnly;
        }

        public void d(String tag, Supplier<String> message) {
            if (on()) Log.d(tag, message.get());
        }

        public void i(String tag, Supplier<String> message) {
            if (on()) Log.i(tag, message.get());
        }

        public void e(String tag, Supplier<String> message) {
            if (on()) Log.e(tag, message.get());
        }

        private boolean on() {
            return !debugOnly || WindMillAd.sharedAds().isDebugEnable();
        }
    }
}
