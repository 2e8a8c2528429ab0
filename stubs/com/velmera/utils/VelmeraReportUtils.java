/* Stand-in for the Velmera ad SDK (outside code, an ad service): the SDK's event reports, written
 * to the log under "Velmera-Report". */
package com.velmera.utils;

import com.velmera.media.Logger;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraError;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VelmeraReportUtils {
    private static final String TAG = "Report";

    private VelmeraReportUtils() {
    }

    private static void report(String event, Object info, Object data, VelmeraError error) {
        Logger.iInner(TAG, event + " " + info + (data == null ? "" : " " + data) + (error == null ? "" : " error=" + error));
    }

    public static void allLoadRequest(VelmeraAdInfo info, Map<String, Object> data) {
        report("all_load_request", info, data, null);
    }

    public static void allLoad(VelmeraAdInfo info, Map<String, Object> data) {
        report("all_load", info, data, null);
    }

    public static void allBiding(VelmeraAdInfo info, Map<String, Object> data, VelmeraError error) {
        report("all_biding", info, data, error);
    }

    public static void allDisplayedRequest(VelmeraAdInfo info) {
        report("all_displayed_request", info, null, null);
    }

    /** firstLoad is cleared by the first report, so a unit's later loads count as reloads. */
    public static void adLoad(AtomicBoolean firstLoad, VelmeraAdInfo info, Map<String, Object> data, VelmeraError error) {
        report(firstLoad.getAndSet(false) ? "ad_load" : "ad_reload", info, data, error);
    }

    public static void adDisplayed(VelmeraAdInfo info, Map<String, Object> data, VelmeraError error) {
        report("ad_displayed", info, data, error);
    }

    public static void adClick(VelmeraAdInfo info, Map<String, Object> data) {
        report("ad_click", info, data, null);
    }

    public static void adHidden(VelmeraAdInfo info) {
        report("ad_hidden", info, null, null);
    }

    public static void adReward(VelmeraAdInfo info, String customData) {
        report("ad_reward", info, customData, null);
    }

    public static void adDestroy(VelmeraAdInfo info) {
        report("ad_destroy", info, null, null);
    }

    public static void winNotice(boolean win, VelmeraAdInfo info, VelmeRaLossInfo notice) {
        report(win ? "win_notice" : "loss_notice", info, notice, null);
    }

    public static void adError(VelmeraError error, Throwable throwable) {
        report("ad_error", throwable, null, error);
    }

    public static void adThreadError(VelmeraError error, Map<String, Object> details) {
        report("thread_error", null, details, error);
    }
}
