/*
 * Launches MainActivity with its home native slot routed to one AdGain entry and checks the AdGain
 * adapter's whole path. The path covers the load, the rendering of a self-drawn card or a template
 * view, exposure and click callbacks, video events, download steps and teardown. Each test picks
 * an AdGain placement id before launch. ag_native_1 yields a card ad with a download CTA and
 * ag_native_2 a template ad with video. The checks read AdManager's held ad, views under its
 * native host, and the log lines that the adapter, WindMill and MainActivity write.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.adData;
import static standin.TestSupport.count;
import static standin.TestSupport.find;
import static standin.TestSupport.logged;
import static standin.TestSupport.messages;
import static standin.TestSupport.useAdData;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adgain.sdk.api.NativeAdData;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.zalrolio.adapter.adgain.AdGainNativeAdData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's home native slot routed to AdGain (wm_native_home holding one AdGain entry), as
 * MainActivity's AdManager loads and shows it with WindMill as the adapter's host.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGainNativeTest extends BackendTestSupport {
    /** Launches the app with wm_native_home holding wm_native_adgain's entry for the given AdGain id. */
    private void launchWithHomeAd(String adGainId) throws Exception {
        // The ad data is edited before launchApp, so the app reads the new routing from its first
        // start.
        JSONObject data = adData();
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        // Copying the array through its JSON text gives an independent array, so editing the copy
        // leaves wm_native_adgain's own entry untouched.
        JSONArray entries = new JSONArray(placements.getJSONArray("wm_native_adgain").toString());
        // The AdGain placement id chooses which ad comes back: ag_native_1 gives the card and
        // ag_native_2 the template, as the tests below rely on.
        entries.getJSONObject(0).getJSONObject("extras").put("placementId", adGainId);
        // This replaces the home slot's whole entry list, so AdGain is the only network the home
        // slot can use.
        placements.put("wm_native_home", entries);
        useAdData(data);
        launchApp();
    }

    /** The ad AdManager holds for the home slot, or null. */
    private WMNativeAdData homeAd() throws Exception {
        // The ad is read from AdManager's home slot, not from the adapter, so these checks see
        // what the app actually holds.
        return AdTestSupport.nativeAd(activity.adManager, AdSlots.HOME_NATIVE);
    }

    private View homeView(Class<? extends View> kind, String text) {
        // The search covers only the native host's view tree, so views elsewhere in the window are
        // not found.
        return find(activity.adManager.getNativeHost(), kind, text);
    }

    @Test
    public void loadHandsTheAdGainAdToTheHomeSlot() throws Exception {
        launchWithHomeAd("ag_native_1");
        // The YjtcAds log line marks the home placement's load success, and after it the held ad
        // can be read.
        BackendTestSupport.waitUntil(() -> logged("YjtcAds", "native load success placement=wm_native_home"));
        WMNativeAdData data = homeAd();
        // The held data must be the adapter's own class, which shows the home slot really went
        // through AdGain.
        assertTrue(String.valueOf(data), data instanceof AdGainNativeAdData);
        // The title is read from the SDK object under the wrapper, which checks that the wrapper
        // keeps the original ad.
        assertEquals("AdGain card", ((NativeAdData) data.getOriginNativeAdData()).getTitle());
        assertEquals(1, data.getInteractionType());
        assertFalse(data.isExpressAd());
    }

    @Test
    public void cardIsDrawnFromTitleDescriptionCtaAndImage() throws Exception {
        launchWithHomeAd("ag_native_1");
        // The image loads asynchronously, so the test waits for a drawable and not just for the
        // ImageView.
        BackendTestSupport.waitUntil(() -> homeView(ImageView.class, null) != null
                && ((ImageView) homeView(ImageView.class, null)).getDrawable() != null);
        assertTrue(logged("MainActivity", "home_native ready"));
        assertNotNull(homeView(TextView.class, "AdGain card"));
        assertNotNull(homeView(TextView.class, "Practice your pitch"));
        // The CTA text comes from the ad and appears on a Button that the app built.
        assertNotNull(homeView(Button.class, "Download"));
        assertNotNull("image from the backend", ((ImageView) homeView(ImageView.class, null)).getDrawable());
    }

    @Test
    public void templateAdFillsTheSlotWithItsFeedView() throws Exception {
        launchWithHomeAd("ag_native_2");
        BackendTestSupport.waitUntil(() -> logged("MainActivity", "home_native shown"));
        WMNativeAdData data = homeAd();
        // A template ad is an express ad, so the app shows the ad's own view instead of building a
        // card.
        assertTrue(data.isExpressAd());
        // The view in the host must be the same object the ad returned, not a copy.
        assertSame(data.getExpressAdView(), homeView(TextView.class, "AdGain feed"));
        // The view must also be attached to a parent, not merely found.
        assertNotNull(homeView(TextView.class, "AdGain feed").getParent());
        // No CTA button is built for an express ad.
        assertNull(homeView(Button.class, null));
    }

    @Test
    public void exposureAndClickComeThroughTheSdkListener() throws Exception {
        launchWithHomeAd("ag_native_1");
        BackendTestSupport.waitUntil(() -> logged("MainActivity", "home_native shown"));
        // Exposure reaches the adapter once, and MainActivity logs its shown event once.
        assertEquals(1, count("AdGainNativeAdData", "onAdExposed"));
        assertEquals(1, count("MainActivity", "home_native shown"));

        // Clicking the card's title view reaches the SDK listener as one click.
        homeView(TextView.class, "AdGain card").performClick();
        assertEquals(1, count("AdGainNativeAdData", "onAdClicked"));
    }

    @Test
    public void videoOfTheTemplateAdReportsItsEvents() throws Exception {
        launchWithHomeAd("ag_native_2");
        BackendTestSupport.waitUntil(() -> logged("AdGainNativeAdData", "onVideoCompleted"));
        List<String> video = new ArrayList<>();
        for (String message : messages("AdGainNativeAdData")) {
            if (message.startsWith("onVideo")) {
                video.add(message);
            }
        }
        // The template's video events arrive at the adapter in this order: load, start, completed.
        assertEquals(List.of("onVideoLoad", "onVideoStart", "onVideoCompleted"), video);
        // WindMill must relay the same three events, in the same order.
        assertEquals(List.of("video load", "video start", "video completed"), windMillVideoEvents());
    }

    private static List<String> windMillVideoEvents() {
        List<String> video = new ArrayList<>();
        for (String message : messages("WMCustomNativeAdData")) {
            // Only the part of each WindMill message from "video " onward is kept, so the
            // comparison ignores whatever comes before it.
            int at = message.indexOf("video ");
            if (at >= 0) {
                video.add(message.substring(at));
            }
        }
        return video;
    }

    @Test
    public void downloadAdCarriesItsAppInfoAndReportsDownloadSteps() throws Exception {
        launchWithHomeAd("ag_native_1");
        BackendTestSupport.waitUntil(() -> logged("MainActivity", "home_native shown"));
        // The ad's toString has to carry the app name, version, size, package and developer.
        String data = homeAd().toString();
        assertTrue(data, data.contains("Sample Download App") && data.contains("2.3.1") && data.contains("31457280")
                && data.contains("com.example.adgain.sample") && data.contains("Example Developer"));

        Button cta = (Button) homeView(Button.class, "Download");
        // Three clicks step the download through active, paused and active again, which gives two
        // active events and one paused event.
        cta.performClick();
        cta.performClick();
        cta.performClick();
        assertEquals(2, count("WMCustomNativeAdData", "download active"));
        assertEquals(1, count("WMCustomNativeAdData", "download paused"));
        // After the last click the download keeps going until the install is logged, with one
        // finished event and no failure.
        BackendTestSupport.waitUntil(() -> logged("WMCustomNativeAdData", "installed"));
        assertEquals(1, count("WMCustomNativeAdData", "download finished"));
        assertEquals(0, count("WMCustomNativeAdData", "download failed"));
    }

    @Test
    public void destroyStopsTheAdAndItsDownload() throws Exception {
        launchWithHomeAd("ag_native_1");
        BackendTestSupport.waitUntil(() -> logged("MainActivity", "home_native shown"));
        Button cta = (Button) homeView(Button.class, "Download");
        cta.performClick();
        assertEquals(1, count("WMCustomNativeAdData", "download active"));

        // The activity is taken through pause, stop and destroy, which must destroy the ad.
        controller.pause().stop().destroy();
        assertTrue(logged("AdGainNativeAdData", "destroy"));
        // Destroying the ad must also drop the click listeners it attached to its views.
        assertFalse("click views released", cta.hasOnClickListeners());
        // Six idle seconds give a download that was still running time to finish, so a finished
        // event here would show it was not stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, count("WMCustomNativeAdData", "download finished"));
    }
}
