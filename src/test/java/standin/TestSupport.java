/*
 * Static helpers for Robolectric tests. The ad-data helpers share one channel, the system property
 * AdData.FILE_PROPERTY: adData() clears it and returns a copy of the default data, and the caller
 * edits that copy. useAdData() writes the copy to a temporary file and points the property at it,
 * and resetAdData() clears it again, which a test should do in teardown. The looper helpers
 * alternate simulated main-looper time with real sleeps, the view helpers walk a tree depth first
 * in child order, and the log helpers read ShadowLog.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.models.WMBidResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Test support shared by every package: modified copies of the ad data (named by the stubs.addata
 * property), main-looper work with real sleeps until a condition holds, a view tree's text and
 * views, the logged messages, and WindMill's part as a host (its start, a load listener, the
 * auction result told to a bidder).
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** A copy of the default ad data to change (any routed copy is dropped first). */
    public static JSONObject adData() throws JSONException {
        resetAdData();
        // Parsed from the default's text, so edits to the result never reach the object
        // AdData.root() returns.
        return new JSONObject(AdData.root().toString());
    }

    /** Routes the ad stand-ins to data: written to a file of its own, named by the stubs.addata property. */
    public static void useAdData(JSONObject data) throws IOException {
        // Each call makes a fresh temporary file, so an earlier routed file is never rewritten;
        // deleteOnExit removes them all when the JVM ends.
        File file = File.createTempFile("addata", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(AdData.FILE_PROPERTY, file.getPath());
    }

    /** Back to the default ad data. */
    public static void resetAdData() {
        System.clearProperty(AdData.FILE_PROPERTY);
    }

    /** Lays placement id -> entries over data's WindMill placements (an entry alone stands for a list of it); data. */
    public static JSONObject routePlacements(JSONObject data, JSONObject routes) throws JSONException {
        // Edits data in place and returns the same object. A route replaces an id's whole list:
        // {"p": entry} leaves placement p holding [entry], whatever it held before.
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        for (Iterator<String> ids = routes.keys(); ids.hasNext(); ) {
            String id = ids.next();
            Object entries = routes.get(id);
            placements.put(id, entries instanceof JSONArray ? entries : new JSONArray().put(entries));
        }
        return data;
    }

    /** Routes each WindMill placement to its variant that holds the network alone (id + "_" + network). */
    public static void routeToNetwork(String network, String... placementIds) throws IOException, JSONException {
        JSONObject data = adData();
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        for (String id : placementIds) {
            // getJSONArray throws JSONException when the variant is absent;
            // routeToNetwork("adgain", "wm_native"), for example, needs a placement named
            // "wm_native_adgain".
            placements.put(id, placements.getJSONArray(id + "_" + network));
        }
        useAdData(data);
    }

    /** A WindMill placement entry: the network's adapter class, its bidding type and the network's placement id. */
    public static JSONObject entry(String network, String adapter, int biddingType, String placementId) throws JSONException {
        // The placement id sits under extras.placementId, where AdGainCustomerNativeTest's load()
        // also writes it.
        return new JSONObject().put("network", network).put("adapter", adapter).put("biddingType", biddingType)
                .put("extras", new JSONObject().put("placementId", placementId));
    }

    /**
     * Runs main-looper work in steps of stepMillis simulated time, each followed by sleepMillis of
     * real time (for answers from other threads), until the condition holds; steps of them at most.
     */
    public static void runUntil(BooleanSupplier condition, int steps, long stepMillis, long sleepMillis)
            throws InterruptedException {
        // The condition is checked before every step, so one that already holds runs no looper
        // work. When the steps run out the method returns without failing, and the caller has to
        // assert the condition itself.
        for (int step = 0; step < steps && !condition.getAsBoolean(); step++) {
            step(stepMillis, sleepMillis);
        }
    }

    /** As runUntil, for realMillis of real time at most; whether the condition holds. */
    public static boolean runFor(BooleanSupplier condition, long realMillis, long stepMillis, long sleepMillis)
            throws InterruptedException {
        // The deadline is wall-clock time, so simulated time does not count against it; the
        // condition is read once more after the loop, so the result reflects the last step.
        long deadline = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            step(stepMillis, sleepMillis);
        }
        return condition.getAsBoolean();
    }

    /** Main-looper work with simulated time running ahead of real time (20 s of it at most) until the condition holds. */
    public static void waitAhead(BooleanSupplier condition) throws InterruptedException {
        // 400 steps of 50 ms: 20 s of looper time, with at most 4 s of real sleep.
        runUntil(condition, 400, 50, 10);
    }

    private static void step(long stepMillis, long sleepMillis) throws InterruptedException {
        // idleFor moves the paused main looper's clock forward and runs the tasks that fall due;
        // the sleep then gives other threads time to post their answers before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        Thread.sleep(sleepMillis);
    }

    /** All text under view, one line per TextView. */
    public static String text(View view) {
        // A TextView adds its text and a newline, and a ViewGroup adds each child in index order;
        // other views add nothing. A layout holding TextViews "A" and "B" gives "A\nB\n".
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** The first view of the kind under view (itself included, depth first), with exactly that text when text is not null. */
    public static <T extends View> T find(View view, Class<T> kind, String text) {
        // contentEquals compares characters, so a TextView whose text carries spans still matches
        // the plain string.
        return kind.cast(find(view, found -> kind.isInstance(found)
                && (text == null || text.contentEquals(((TextView) found).getText()))));
    }

    /** The first TextView under view (itself included, depth first) whose text starts with textStart. */
    public static TextView findStartingWith(View view, String textStart) {
        return (TextView) find(view, found -> found instanceof TextView
                && ((TextView) found).getText().toString().startsWith(textStart));
    }

    /**
     * Pre-order: the view is tested before its children, and the first match in child order wins;
     * null when nothing in the tree matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The messages logged under tag, oldest first. */
    public static List<String> messages(String tag) {
        // Only the messages, in ShadowLog's order; level and throwable are dropped.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Whether a message logged under tag contains text. */
    public static boolean logged(String tag, String text) {
        // A substring test, unlike loggedExactly, which needs the whole message.
        return count(tag, text) > 0;
    }

    /** Whether tag logged exactly that message. */
    public static boolean loggedExactly(String tag, String message) {
        return messages(tag).contains(message);
    }

    /** How many messages logged under tag contain text. */
    public static long count(String tag, String text) {
        return messages(tag).stream().filter(message -> message.contains(text)).count();
    }

    /** Starts WindMill as the app does (app wm_10003), with the controller or none, and runs what that posts. */
    public static void startWindMill(WMCustomController controller) {
        // Both init callbacks are empty, so a failed start goes unreported here; idling afterwards
        // runs what the start posted before the test goes on.
        WindMillAd.sharedAds().startWithAppId(RuntimeEnvironment.getApplication(), "wm_10003",
                new WMAdConfig.Builder().appId("wm_10003").customController(controller).build(),
                new WindMillAd.WindMillAdInitListener() {
                    @Override
                    public void onInitSuccess() {
                    }

                    @Override
                    public void onInitFailed(int errorCode, String message) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A listener for Mediation.load that hands the winner to onLoaded and records the load error
     * (as failure words it) and the winner's events in events.
     */
    public static Mediation.Listener loadListener(List<String> events, Function<WindMillError, String> failure,
            Consumer<Mediation.Slot> onLoaded) {
        // events is the caller's list, filled in arrival order with the failure text and each ad
        // event's name; the winner itself goes only to onLoaded.
        return new Mediation.Listener() {
            @Override
            public void onLoaded(Mediation.Slot winner) {
                onLoaded.accept(winner);
            }

            @Override
            public void onLoadFailed(WindMillError error) {
                events.add(failure.apply(error));
            }

            @Override
            public void onAdEvent(String event, Object arg, Mediation.Slot winner) {
                events.add(event);
            }
        };
    }

    /** The auction's outcome as WindMill tells it to a bidder: the winner's network id (adn) and bidding type. */
    public static WMBidResult bidResult(boolean win, String winEcpm, String lossEcpm, WMBidResult.LoseReason reason,
            int adn, int bidType) {
        // Fields are set as given with no checks, so a loss may still carry a winEcpm and a win a
        // lossEcpm.
        WMBidResult result = new WMBidResult();
        result.isWin = win;
        result.winEcpm = winEcpm;
        result.lossEcpm = lossEcpm;
        result.loseReason = reason;
        result.adn = adn;
        result.bidType = bidType;
        return result;
    }
}
