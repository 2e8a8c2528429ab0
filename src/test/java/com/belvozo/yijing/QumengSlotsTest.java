/*
 * Runs MainActivity's AdManager with its full-screen slots routed to Qumeng and checks each ad by
 * the text on the page. The splash and the interstitial must appear and then close by themselves.
 * A rewarded video played to its end must log rewarded, and one closed early must log not_rewarded
 * instead. setUp reroutes the slots before launchApp, so the activity starts with the Qumeng
 * routing in place. Waits go through run, which moves the main looper forward in simulated time
 * while the backend answers on real threads.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.findStartingWith;
import static standin.TestSupport.loggedExactly;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilio.qumeng.QumengTestData;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestSupport;

/** MainActivity's AdManager with the splash, interstitial and rewarded slots routed to Qumeng. */
@RunWith(RobolectricTestRunner.class)
public class QumengSlotsTest extends BackendTestSupport {
    @Before
    public void setUp() throws Exception {
        // The routing must be in place before launch, because the splash request is made during
        // start-up.
        QumengTestData.routeFullScreenToQumeng();
        launchApp();
    }

    @Test
    public void splashShowsUntilItsCountdownCloses() throws Exception {
        // The start-up flow requests the splash by itself once consent is given.
        run(() -> shows("Qumeng splash"), 2);
        assertTrue(shows("Qumeng splash"));
        // Once the splash is shown, 100 ms steps let its own countdown run out quickly. The logged
        // line is the request name, the event and a trailing null.
        run(() -> loggedExactly("MainActivity", "splash closed null"), 100);
        assertTrue(loggedExactly("MainActivity", "splash closed null"));
        assertFalse(shows("Qumeng splash"));
    }

    @Test
    public void interstitialShowsFullScreenThenCloses() throws Exception {
        activity.adManager.requestAd("inter", AdSlots.INTERSTITIAL, null, null);
        // 2 ms steps keep simulated time from racing ahead while the ad loads on real threads.
        // Larger steps then let the shown ad finish.
        run(() -> shows("Qumeng interstitial"), 2);
        assertTrue(shows("Qumeng interstitial"));
        run(() -> loggedExactly("MainActivity", "inter closed null"), 100);
        assertTrue(loggedExactly("MainActivity", "inter closed null"));
        assertFalse(shows("Qumeng interstitial"));
    }

    @Test
    public void rewardedVideoCompletesGrantsRewardAndCloses() throws Exception {
        activity.adManager.requestAd("reward", AdSlots.REWARDED, null, null);
        run(() -> shows("Qumeng reward"), 2);
        assertTrue(shows("Qumeng reward"));
        // The video is left to play out; the rewarded event must be logged and the placeholder
        // removed afterwards.
        run(() -> loggedExactly("MainActivity", "reward rewarded null"), 100);
        assertTrue(loggedExactly("MainActivity", "reward rewarded null"));
        assertFalse(shows("Qumeng reward"));
    }

    @Test
    public void videoClosedBeforeItsEndIsNotRewarded() throws Exception {
        activity.adManager.requestAd("reward", AdSlots.REWARDED, null, null);
        run(() -> shows("Qumeng reward"), 2);
        // The click lands while the video is still playing, well before its end can be reached in
        // 2 ms steps.
        closeControl("Qumeng reward").performClick();
        run(() -> loggedExactly("MainActivity", "reward not_rewarded null"), 2);
        assertTrue(loggedExactly("MainActivity", "reward not_rewarded null"));
        // An early close logs only not_rewarded; a rewarded line would mean the grant ignored the
        // close.
        assertFalse(loggedExactly("MainActivity", "reward rewarded null"));
    }

    /**
     * Runs main-looper work in steps of stepMs simulated time, about 5 ms real each, until done:
     * small steps while the backend answers on its own threads, so that the splash window (5 s
     * simulated) outlasts a slow start.
     */
    private static void run(BooleanSupplier done, long stepMs) throws InterruptedException {
        // Every wait in this class uses the same bound of 3000 and a 5 ms real pause per step;
        // only the step size differs.
        TestSupport.runUntil(done, 3000, stepMs, 5);
    }

    private boolean shows(String title) {
        // The title must be followed directly by a newline, so a longer text that merely begins
        // with the title does not count as shown.
        return BackendTestSupport.pageText(activity).contains(title + "\n");
    }

    /** The close control beside the title on the ad's placeholder. */
    private View closeControl(String title) {
        TextView found = findStartingWith(activity.getWindow().getDecorView(), title);
        assertTrue("not shown: " + title, found != null);
        // The close control is taken as the second child of the title's parent, so the placeholder
        // layout must keep that order.
        return ((ViewGroup) found.getParent()).getChildAt(1);
    }
}
