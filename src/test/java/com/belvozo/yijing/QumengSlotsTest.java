package com.belvozo.yijing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilio.qumeng.QumengTestData;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's AdManager with the splash, interstitial and rewarded slots routed to Qumeng. */
@RunWith(RobolectricTestRunner.class)
public class QumengSlotsTest {
    private server.BackendServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = server.BackendServer.start();
        QumengTestData.routeFullScreenToQumeng();
        controller = BackendTestSupport.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        QumengTestData.reset();
        backend.stop();
    }

    @Test
    public void splashShowsUntilItsCountdownCloses() throws Exception {
        // The start-up flow requests the splash by itself once consent is given.
        run(() -> shows("Qumeng splash"), 2);
        assertTrue(shows("Qumeng splash"));
        run(() -> logged("splash closed null"), 100);
        assertTrue(logged("splash closed null"));
        assertFalse(shows("Qumeng splash"));
    }

    @Test
    public void interstitialShowsFullScreenThenCloses() throws Exception {
        activity.adManager.requestAd("inter", AdSlots.INTERSTITIAL, null, null);
        run(() -> shows("Qumeng interstitial"), 2);
        assertTrue(shows("Qumeng interstitial"));
        run(() -> logged("inter closed null"), 100);
        assertTrue(logged("inter closed null"));
        assertFalse(shows("Qumeng interstitial"));
    }

    @Test
    public void rewardedVideoCompletesGrantsRewardAndCloses() throws Exception {
        activity.adManager.requestAd("reward", AdSlots.REWARDED, null, null);
        run(() -> shows("Qumeng reward"), 2);
        assertTrue(shows("Qumeng reward"));
        run(() -> logged("reward rewarded null"), 100);
        assertTrue(logged("reward rewarded null"));
        assertFalse(shows("Qumeng reward"));
    }

    @Test
    public void videoClosedBeforeItsEndIsNotRewarded() throws Exception {
        activity.adManager.requestAd("reward", AdSlots.REWARDED, null, null);
        run(() -> shows("Qumeng reward"), 2);
        closeControl("Qumeng reward").performClick();
        run(() -> logged("reward not_rewarded null"), 2);
        assertTrue(logged("reward not_rewarded null"));
        assertFalse(logged("reward rewarded null"));
    }

    /**
     * Runs main-looper work in steps of stepMs simulated time, about 5 ms real each, until done:
     * small steps while the backend answers on its own threads, so that the splash window (5 s
     * simulated) outlasts a slow start.
     */
    private static void run(BooleanSupplier done, long stepMs) throws InterruptedException {
        for (int step = 0; step < 3000 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(5);
        }
    }

    private boolean shows(String title) {
        return BackendTestSupport.pageText(activity).contains(title + "\n");
    }

    /** The close control beside the title on the ad's placeholder. */
    private View closeControl(String title) {
        TextView found = find(activity.getWindow().getDecorView(), title);
        assertTrue("not shown: " + title, found != null);
        return ((ViewGroup) found.getParent()).getChildAt(1);
    }

    private static TextView find(View view, String textStart) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(textStart)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), textStart);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals(event));
    }
}
