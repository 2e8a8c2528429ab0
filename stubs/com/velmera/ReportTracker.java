/* Stand-in for the Velmera ad SDK (outside code, an ad service): times a load and its bidding
 * round for the reports. */
package com.velmera;

import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReportTracker {
    private final Map<String, Object> reportData = Collections.synchronizedMap(new HashMap<>());
    private volatile long loadStart;
    private volatile long biddingStart;
    private volatile long elapsed;

    public void startLoad() {
        loadStart = SystemClock.elapsedRealtime();
        reportData.clear();
    }

    public void startBidding() {
        biddingStart = SystemClock.elapsedRealtime();
        reportData.put("load_cost", biddingStart - loadStart);
    }

    public void endBidding() {
        elapsed = SystemClock.elapsedRealtime() - biddingStart;
        reportData.put("bidding_cost", elapsed);
    }

    public Map<String, Object> getReportData() {
        return reportData;
    }

    public long getElapsed() {
        return elapsed;
    }
}
