/*
 * Drives one banner placement from start to teardown inside a Robolectric test. The run method
 * starts WindMillAd and waits on the main looper for its init callback. It then loads the
 * placement through Mediation with size hints, moves the winning adapter's view into a container,
 * waits for a show event, and destroys the load. The listeners share state with run only through
 * one-element arrays, which the loop helper polls while it advances the looper. Each step waits
 * for the one before it: loading needs a started SDK, and destroy needs a finished load.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;
import standin.AdData;

/**
 * Plays WindMill's part for a banner adapter, which AdManager never reaches (it ends banner
 * requests as BANNER_DISABLED). For the WindMill placement named by -Dbanner.placement (default
 * wm_banner; wm_banner_gromore, wm_banner_qumeng, wm_banner_ly and wm_banner_limo route to one
 * network each) it starts WindMill, which initialises each network's proxy; loads the placement,
 * which loads its banner adapters and tells the client bidders the auction's result; puts the
 * winner's getBannerView into a 320x50 container; waits for the banner's show; then destroys the
 * load, which calls destroyAd. Every step and the adapters' own logs go to standard output.
 *
 * Run with examples/ as a test source root:
 *   mvn -o -q test -Dtest=BannerExample -Dbanner.placement=wm_banner_ly -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {
    @Test
    public void run() throws Exception {
        // Sending ShadowLog to System.out makes every android.util.Log call print to standard
        // output, the adapters' calls among them.
        ShadowLog.stream = System.out;
        String placement = System.getProperty("banner.placement", "wm_banner");
        // The fills' images are served by the backend stand-in ("{server}" in the ad data).
        BackendServer backend = BackendServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));

        String appId = AdData.section("windmill").optString("appId");
        // A one-element array is used because the anonymous listener can capture only effectively
        // final locals. The callback writes it on the main looper, and loop reads it between
        // idles.
        boolean[] started = {false};
        WindMillAd.sharedAds().startWithAppId(activity, appId, new WMAdConfig.Builder().appId(appId).build(),
                new WindMillAd.WindMillAdInitListener() {
                    @Override
                    public void onInitSuccess() {
                        System.out.println("example: WindMill started, network proxies initialising");
                        started[0] = true;
                    }

                    @Override
                    public void onInitFailed(int code, String message) {
                        System.out.println("example: WindMill start failed " + code + " " + message);
                    }
                });
        // Waits at most 5 seconds. If init fails, started stays false and the run simply goes on
        // once the time is up.
        loop(() -> started[0], 5_000);

        Map<String, Object> localExtra = new HashMap<>();
        // Width and height hints reach the banner adapters only through this localExtra map.
        localExtra.put("ad_key_width", 320);
        localExtra.put("ad_key_height", 50);
        // state goes from loading to in container and then shown, or ends at failed or no banner
        // view. Only the listener writes it.
        String[] state = {"loading"};
        Mediation.Load load = Mediation.load(activity, placement, WMCustomBannerAdapter.class, localExtra, new Mediation.Listener() {
            @Override
            public void onLoaded(Mediation.Slot winner) {
                System.out.println("example: " + placement + " filled by " + winner + " " + winner.adInfo());
                View banner = ((WMCustomBannerAdapter) winner.adapter()).getBannerView();
                if (banner == null) {
                    state[0] = "no banner view";
                    return;
                }
                // A view can have only one parent, and addView throws IllegalStateException if the
                // adapter's view is still attached elsewhere. Detaching it first avoids that.
                if (banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
                container.addView(banner);
                state[0] = "in container";
            }

            @Override
            public void onLoadFailed(WindMillError error) {
                System.out.println("example: " + placement + " did not fill: " + error);
                state[0] = "failed";
            }

            @Override
            public void onAdEvent(String event, Object arg, Mediation.Slot winner) {
                System.out.println("example: banner event " + event + (arg == null ? "" : " " + arg));
                // Only the SHOW event changes state; all other events are just printed.
                if (Mediation.SHOW.equals(event)) state[0] = "shown";
            }
        });
        // Ends on any state other than loading or in container, so after a fill it keeps waiting
        // until the banner is shown. After 15 seconds it gives up and leaves state as it was.
        loop(() -> !state[0].equals("loading") && !state[0].equals("in container"), 15_000);
        // text gathers the text of every TextView under the container, one per line. Newlines
        // become '|' so the result prints on a single line.
        System.out.println("example: state " + state[0] + ", container shows: " + text(container).trim().replace('\n', '|'));
        // A condition that is never true runs the looper for the full 3 seconds, giving the shown
        // banner time for its later events.
        loop(() -> false, 3_000);
        container.removeAllViews();
        // Per the class comment, destroying the load calls destroyAd. The 500 ms loop that follows
        // lets main-thread work queued by it run before the backend stops.
        load.destroy();
        loop(() -> false, 500);
        System.out.println("example: destroyed");
        backend.stop();
    }

    /** Runs the main looper, simulated time following real time, until done or the time is up. */
    private static void loop(BooleanSupplier done, long millis) throws InterruptedException {
        // Each pass advances simulated time by 20 ms and also sleeps 20 ms, so work on other
        // threads gets matching real time. waited counts passes, not wall time: millis 5000 allows
        // at most 250 passes. done is checked before each pass, so a condition that is already
        // true runs none.
        for (long waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Collects TextView texts depth first, each followed by a newline; other leaf views add
     * nothing. For example, a layout holding TextViews "A" and "B" gives "A\nB\n".
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
