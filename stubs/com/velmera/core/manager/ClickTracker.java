/* Stand-in for the Velmera ad SDK (outside code, an ad service): counts ad clicks (to the log). */
package com.velmera.core.manager;

import com.velmera.media.Logger;
import com.velmera.media.VelmeraAdInfo;

import java.util.concurrent.atomic.AtomicInteger;

public final class ClickTracker {
    private static final AtomicInteger clicks = new AtomicInteger();

    private ClickTracker() {
    }

    public static void onClick(VelmeraAdInfo info) {
        Logger.iInner("ClickTracker", "click #" + clicks.incrementAndGet() + " " + info);
    }
}
