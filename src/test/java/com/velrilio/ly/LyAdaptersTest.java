/*
 * Checks the LY adapters as WindMill's mediation would run them, on a Robolectric activity whose
 * content view is one FrameLayout. Before each test the default ad data is read, three extra LY
 * fills derived from the ly_native_1 card are added under fills.ly, and the result is installed
 * with useAdData. Each test then loads through an adapter or through Mediation.load, idles the
 * main looper so posted callbacks run, and asserts on recorded events, bid notices or
 * LyNativeAdDataV4 getters. After each test the ad data is reset, so the extra fills never reach
 * other test classes.
 */
package com.velrilio.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.adData;
import static standin.TestSupport.bidResult;
import static standin.TestSupport.find;
import static standin.TestSupport.loadListener;
import static standin.TestSupport.runUntil;
import static standin.TestSupport.useAdData;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.leyou.sdk.ads.interfaces.BiddingAd;
import com.velrilio.ly.compat.LyBidCompat;
import com.velrilio.ly.compat.v4.LyNativeAdDataV4;
import com.velrilio.ly.utils.UIUtil;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.custom.WMCustomBaseAdapter;
import com.velrilio.sdk.natives.WMNativeAdData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TestSupport;

/**
 * The LY adapters driven as WindMill drives them (banner through WindMill's load, bid results),
 * and the rules of the native ad data. The ad data gets three more LY fills: a download ad
 * (interaction type 2), one of an unknown type (3) and a video ad.
 */
@RunWith(RobolectricTestRunner.class)
public class LyAdaptersTest {
    /**
     * Resumed activity built fresh for every test; adapters load against it and views are attached
     * under it.
     */
    private Activity activity;
    /**
     * Content view of the activity, so any view added here is attached to a window.
     */
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        JSONObject data = adData();
        JSONObject fills = data.getJSONObject("fills").getJSONObject("ly");
        // The card is turned into a string so that each new JSONObject(card) below is a separate
        // parsed object. Adding keys to one of them then changes neither ly_native_1 nor the other
        // fills.
        String card = fills.getJSONObject("ly_native_1").toString();
        // App size 2000 is the total byte count the download test expects, e.g. "active 2000 0"
        // and "finished 2000".
        fills.put("ly_download", new JSONObject(card).put("interactionType", 2).put("app", new JSONObject().put("size", 2000)));
        // Interaction type 3 has no WindMill counterpart and is expected to map to 0.
        fills.put("ly_odd", new JSONObject(card).put("interactionType", 3));
        // A video object on the card is what turns unified rendering to pattern type 4 in
        // patternTypesFollowTheCreative.
        fills.put("ly_video", new JSONObject(card).put("video", new JSONObject().put("duration", 2).put("width", 1280).put("height", 720)));
        useAdData(data);
        // setup() takes the activity through create, start and resume, so the container set next
        // is attached and shown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void clearData() {
        // Puts back the default ad data so the fills added in setUp do not leak into later tests.
        TestSupport.resetAdData();
    }

    private static void idle() {
        // Runs every task now due on the main looper; load results arrive this way, so each load
        // is followed by idle() before its result is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the extras an adapter's loadAd reads; a null customInfo is stored as a null value
     * under custom_info, not left out.
     */
    private static Map<String, Object> extras(String placementId, String customInfo) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("placementId", placementId);
        extras.put("custom_info", customInfo);
        return extras;
    }

    /**
     * Loads one native ad; express passes custom_info {"isExpress":true}. Only the first data item
     * is returned, so a load that gave no ads fails here with an index error, not an assertion.
     */
    private LyNativeAdDataV4 loadNative(String placementId, boolean express) {
        LyCustomerNativeAdapter adapter = new LyCustomerNativeAdapter();
        adapter.loadAd(activity, new HashMap<>(), extras(placementId, express ? "{\"isExpress\":true}" : null));
        idle();
        return (LyNativeAdDataV4) adapter.getNativeAdDataList().get(0);
    }

    @Test
    public void bannerLoadsThroughWindMillShowsTakesAClickAndCloses() {
        // Banner size in dp; the layout params are expected to hold these values converted by
        // UIUtil.dp2px.
        Map<String, Object> local = new HashMap<>();
        local.put("ad_key_width", 320);
        local.put("ad_key_height", 50);
        List<String> events = new ArrayList<>();
        // One-element array so the load callback lambda can hand the banner view back to the test.
        View[] banner = new View[1];
        // The view is added to the container only in the winner callback, so the banner is on
        // screen before "show" can be recorded, and after one idle only "show" is expected.
        Mediation.load(activity, "wm_banner_ly", WMCustomBannerAdapter.class, local,
                loadListener(events, error -> "failed " + error, winner -> {
                    banner[0] = ((WMCustomBannerAdapter) winner.adapter()).getBannerView();
                    container.addView(banner[0]);
                }));
        idle();
        assertEquals(List.of("show"), events);
        assertEquals(UIUtil.dp2px(activity, 320), banner[0].getLayoutParams().width);
        assertEquals(UIUtil.dp2px(activity, 50), banner[0].getLayoutParams().height);

        // A click on the title text, then one on the "×" text; the close is expected to detach the
        // banner from its parent.
        find(banner[0], TextView.class, "LY banner").performClick();
        find(banner[0], TextView.class, "×").performClick();
        idle();
        assertEquals(List.of("show", "click", "close"), events);
        assertNull(banner[0].getParent());
    }

    @Test
    public void everyFormatHearsItsBiddingResultThroughLyBidCompat() throws Exception {
        // Each row holds an adapter, its placement id and one more value: for the full-screen and
        // banner adapters the private field holding the LY ad, for native adapters the custom_info
        // string (null means unified).
        Object[][] formats = {
                {new LyCustomerSplashAdapter(), "ly_splash_1", "mSplashAD"},
                {new LyCustomerInterstitialAdapter(), "ly_inter_1", "mInterstitialAd"},
                {new LyCustomerRewardAdapter(), "ly_reward_1", "mRewardVideoAd"},
                {new LyCustomerBannerAdapter(), "ly_banner_1", "mBannerAd"},
                {new LyCustomerNativeAdapter(), "ly_native_1", null},
                {new LyCustomerNativeAdapter(), "ly_native_express_1", "{\"isExpress\":true}"},
        };
        for (Object[] format : formats) {
            WMCustomBaseAdapter adapter = (WMCustomBaseAdapter) format[0];
            boolean isNative = adapter instanceof LyCustomerNativeAdapter;
            // Only native adapters take custom_info from the third column; for the others that
            // column is a field name and must not reach the extras.
            adapter.loadAd(activity, new HashMap<>(), extras((String) format[1], isNative ? (String) format[2] : null));
            idle();
            // A win through the WindMill bid result object; the expected notice is "win 900", so
            // the third argument, not 1400, is the price sent to LY.
            adapter.notifyBiddingResult(bidResult(true, "1400", "900", null, 0, 0));
            // A loss through the three-argument overload, called by reflection; its price 2000 is
            // expected unchanged as "loss 2000".
            adapter.getClass().getMethod("notifyBiddingResult", boolean.class, String.class, Map.class)
                    .invoke(adapter, false, "2000", null);

            BiddingAd ad;
            if (isNative) {
                LyNativeAdDataV4 data = (LyNativeAdDataV4) ((LyCustomerNativeAdapter) adapter).getNativeAdDataList().get(0);
                // A native data item holds a feed ad or an express ad depending on rendering mode;
                // whichever is set is the one that received the notices.
                ad = data.getLyFeedAd() != null ? data.getLyFeedAd() : data.getLyExpressAd();
            } else {
                // getDeclaredField looks only at the adapter's own class, so the LY ad field must
                // be declared there and not in a superclass.
                Field field = adapter.getClass().getDeclaredField((String) format[2]);
                field.setAccessible(true);
                ad = (BiddingAd) field.get(adapter);
            }
            // The placement id is the failure message, so a broken row names its format.
            assertEquals(format[1] + "", List.of("win 900", "loss 2000"), ad.getBidNotices());
        }
    }

    @Test
    public void bidPricesBecomeWholeCentsAndOtherObjectsAreIgnored() {
        BiddingAd ad = loadNative("ly_native_1", false).getLyFeedAd();
        // Prices are parsed, trimmed and rounded to whole units: 1250.5 gives 1251 and " 99.4 "
        // gives 99. Null, "n/a" and "-3" all give 0 and a notice is still sent; a target that is
        // not a BiddingAd, or null, gets no notice at all.
        LyBidCompat.report(ad, true, "1250.5");
        LyBidCompat.report(ad, false, " 99.4 ");
        LyBidCompat.report(ad, false, null);
        LyBidCompat.report(ad, false, "n/a");
        LyBidCompat.report(ad, true, "-3");
        LyBidCompat.report("not an ad", true, "1");
        LyBidCompat.report(null, true, "1");
        assertEquals(List.of("win 1251", "loss 99", "loss 0", "loss 0", "win 0"), ad.getBidNotices());
    }

    @Test
    public void interactionTypesMapBetweenLyAndWindMill() {
        // LY's download type 2 becomes WindMill's 1 and the unknown type 3 becomes 0; the plain
        // card gives 2. Express rendering maps the same way.
        assertEquals(2, loadNative("ly_native_1", false).getInteractionType());
        assertEquals(1, loadNative("ly_download", false).getInteractionType());
        assertEquals(0, loadNative("ly_odd", false).getInteractionType());
        assertEquals(2, loadNative("ly_native_express_1", true).getInteractionType());
        assertEquals(1, loadNative("ly_download", true).getInteractionType());
    }

    @Test
    public void patternTypesFollowTheCreative() {
        // ly_video gives pattern type 4 when unified and 0 when express, so express rendering
        // overrides the creative.
        LyNativeAdDataV4 image = loadNative("ly_native_1", false);
        LyNativeAdDataV4 video = loadNative("ly_video", false);
        LyNativeAdDataV4 express = loadNative("ly_video", true);
        assertEquals(2, image.getAdPatternType());
        assertFalse(image.isExpressAd());
        assertEquals(4, video.getAdPatternType());
        assertEquals(0, express.getAdPatternType());
        assertTrue(express.isExpressAd());
    }

    @Test
    public void imagesBindThroughGlideByIndex() throws Exception {
        // The backend serves the card image Glide fetches; it is stopped in finally, so it goes
        // down even when an assertion fails.
        server.BackendServer backend = server.BackendServer.start();
        try {
            LyNativeAdDataV4 data = loadNative("ly_native_1", false);
            ImageView first = new ImageView(activity);
            ImageView second = new ImageView(activity);
            // 160x90 matches card.png, the size isCard checks for.
            container.addView(first, new FrameLayout.LayoutParams(160, 90));
            container.addView(second, new FrameLayout.LayoutParams(160, 90));
            // Images are bound by list position: the first view is expected to get the card bitmap
            // and the second to stay empty, without even the placeholder drawable.
            data.bindImageViews(activity, List.of(first, second), android.R.drawable.ic_menu_gallery);
            // Glide decodes off the main thread, so the drawable is polled for instead of read
            // right away.
            runUntil(() -> isCard(first.getDrawable()), 500, 10, 10);
            assertTrue("card.png (160x90) from the backend", isCard(first.getDrawable()));
            assertNull(second.getDrawable());
        } finally {
            backend.stop();
        }
    }

    /**
     * Identifies the loaded image by its bitmap size; a placeholder or an empty view gives false.
     */
    private static boolean isCard(Drawable drawable) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 160
                && ((BitmapDrawable) drawable).getBitmap().getHeight() == 90;
    }

    @Test
    public void downloadAdReportsItsProgressInBytes() {
        LyNativeAdDataV4 data = loadNative("ly_download", false);
        List<String> calls = new ArrayList<>();
        data.setDownloadListener(new WMNativeAdData.AppDownloadListener() {
            @Override
            public void onIdle() {
                calls.add("idle");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                calls.add("active " + totalBytes + " " + currBytes);
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                calls.add("paused");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                calls.add("failed");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                calls.add("finished " + totalBytes);
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                calls.add("installed");
            }
        });
        Button cta = new Button(activity);
        container.addView(cta);
        // The button is the only clickable view, so the click below is what starts the download.
        data.bindViewForInteraction(activity, container, List.of(cta), List.of(), null);
        idle();
        cta.performClick();
        // Advances the main looper clock by three seconds so the delayed progress steps run: 0
        // bytes, then 1000, then finished at the 2000 from the ly_download fill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("active 2000 0", "active 2000 1000", "finished 2000"), calls);
    }

    @Test
    public void nativeLoadErrorsReachTheListener() {
        List<String> answers = new ArrayList<>();
        LyNativeAd.AdListener listener = new LyNativeAd.AdListener() {
            @Override
            public void onNativeAdLoadSuccess(List<Object> list, Object ecpm) {
                answers.add("loaded " + list.size() + " " + ecpm);
            }

            @Override
            public void onNativeAdFailToLoad(WMAdapterError error) {
                answers.add("failed " + error.getErrorCode());
            }
        };
        LyCustomerNativeAdapter host = new LyCustomerNativeAdapter();
        // Expected answers, in call order: unknown placement gives code 0, empty id 40004, null
        // context 40001. The destroyed express load gives no answer at all, and the last load
        // gives one ad with eCPM 1100.
        new LyNativeUnifiedAd(host, listener).loadAd(activity, "ly_none", null, null);
        new LyNativeExpressAd(host, listener).loadAd(activity, "", null, null);
        new LyNativeUnifiedAd(host, listener).loadAd(null, "ly_native_1", null, null);
        LyNativeAd dropped = new LyNativeExpressAd(host, listener);
        dropped.loadAd(activity, "ly_native_express_1", null, null);
        // Destroyed before idle, so the load's result must never reach the listener, and isReady
        // stays false.
        dropped.destroy();
        new LyNativeExpressAd(host, listener).loadAd(activity, "ly_native_express_1", null, null);
        idle();
        assertEquals(List.of("failed 0", "failed 40004", "failed 40001", "loaded 1 1100"), answers);
        assertFalse(dropped.isReady());

        // An unreadable custom_info keeps unified rendering.
        host.loadAd(activity, new HashMap<>(), extras("ly_native_1", "{broken"));
        // Load results arrive only when the looper runs, so readiness is checked after idling.
        idle();
        // A custom_info that cannot be parsed falls back to unified rendering, and the load still
        // succeeds.
        assertFalse(host.isExpressRender());
        assertTrue(host.isReady());
        // destroyAd clears readiness, so a later isReady reports false.
        host.destroyAd();
        assertFalse(host.isReady());
    }
}
