/* Stand-in for the Velmera ad SDK (outside code, an ad service): watches that one full-screen ad
 * shows at a time (to the log). */
package com.velmera.core.risk;

import com.velmera.media.Logger;
import com.velmera.media.VelmeraAdInfo;

public final class RiskMonitor {
    private static volatile VelmeraAdInfo showing;

    private RiskMonitor() {
    }

    public static void onAdShow(VelmeraAdInfo info) {
        if (showing != null) {
            Logger.eInner("RiskMonitor", "show while another ad shows: " + showing);
        }
        showing = info;
    }

    public static void onAdHidden() {
        showing = null;
    }
}
