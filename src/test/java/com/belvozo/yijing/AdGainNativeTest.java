package com.belvozo.yijing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adgain.sdk.api.NativeAdData;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.zalrolio.adapter.adgain.AdGainNativeAdData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.AdData;

/**
 * The app's home native slot routed to AdGain (wm_native_home holding one AdGain entry), as
 * MainActivity's AdManager loads and shows it with WindMill as the adapter's host.
 */
@RunWith(RobolectricTestRunner.class)
public class AdGainNativeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private server.BackendServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = server.BackendServer.start();
    }

    @After
    public void stop() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        System.clearProperty(AdData.FILE_PROPERTY);
        backend.stop();
    }

    /** Launches the app with wm_native_home holding wm_native_adgain's entry for the given AdGain id. */
    private void launchWithHomeAd(String adGainId) throws Exception {
        System.clearProperty(AdData.FILE_PROPERTY);
        JSONObject data = new JSONObject(AdData.root().toString());
        JSONObject placements = data.getJSONObject("windmill").getJSONObject("placements");
        JSONArray entries = new JSONArray(placements.getJSONArray("wm_native_adgain").toString());
        entries.getJSONObject(0).getJSONObject("extras").put("placementId", adGainId);
        placements.put("wm_native_home", entries);
        File file = folder.newFile();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(AdData.FILE_PROPERTY, file.getPath());
        controller = BackendTestSupport.launch();
        activity = controller.get();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /** The ad AdManager holds for the home slot, or null. */
    private WMNativeAdData homeAd() throws Exception {
        Field refs = AdManager.class.getDeclaredField("nativeRefs");
        refs.setAccessible(true);
        Object ref = ((Map<?, ?>) refs.get(activity.adManager)).get(AdSlots.HOME_NATIVE);
        if (ref == null) {
            return null;
        }
        Field data = ref.getClass().getDeclaredField("data");
        data.setAccessible(true);
        return (WMNativeAdData) data.get(ref);
    }

    private List<View> homeViews() {
        List<View> views = new ArrayList<>();
        collect(activity.adManager.getNativeHost(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private View homeView(Class<?> kind, String text) {
        for (View view : homeViews()) {
            if (kind.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void loadHandsTheAdGainAdToTheHomeSlot() throws Exception {
        launchWithHomeAd("ag_native_1");
        BackendTestSupport.waitUntil(() -> logged("YjtcAds", "native load success placement=wm_native_home"));
        WMNativeAdData data = homeAd();
        assertTrue(String.valueOf(data), data instanceof AdGainNativeAdData);
        assertEquals("AdGain card", ((NativeAdData) data.getOriginNativeAdData()).getTitle());
        assertEquals(1, data.getInteractionType());
        assertFalse(data.isExpressAd());
    }

    @Test
    public void cardIsDrawnFromTitleDescriptionCtaAndImage() throws Exception {
        launchWithHomeAd("ag_native_1");
        BackendTestSupport.waitUntil(() -> homeView(ImageView.class, null) != null
                && ((ImageView) homeView(ImageView.class, null)).getDrawable() != null);
        assertTrue(logged("MainActivity", "home_native ready"));
        assertNotNull(homeView(TextView.class, "AdGain card"));
        assertNotNull(homeView(TextView.class, "Practice your pitch"));
        assertNotNull(homeView(Button.class, "Download"));
        assertNotNull("image from the backend", ((ImageView) homeView(ImageView.class, null)).getDrawable());
    }

    @Test
    public void templateAdFillsTheSlotWithItsFeedView() throws Exception {
        launchWithHomeAd("ag_native_2");
        BackendTestSupport.waitUntil(() -> logged("MainActivity", "home_native shown"));
        WMNativeAdData data = homeAd();
        assertTrue(data.isExpressAd());
        assertSame(data.getExpressAdView(), homeView(TextView.class, "AdGain feed"));
        assertNotNull(homeView(TextView.class, "AdGain feed").getParent());
        assertNull(homeView(Button.class, null));
    }

    @Test
    public void exposureAndClickComeThroughTheSdkListener() throws Exception {
        launchWithHomeAd("ag_native_1");
        BackendTestSupport.waitUntil(() -> logged("MainActivity", "home_native shown"));
        assertEquals(1, count("AdGainNativeAdData", "onAdExposed"));
        assertEquals(1, count("MainActivity", "home_native shown"));

        homeView(TextView.class, "AdGain card").performClick();
        assertEquals(1, count("AdGainNativeAdData", "onAdClicked"));
    }

    @Test
    public void videoOfTheTemplateAdReportsItsEvents() throws Exception {
        launchWithHomeAd("ag_native_2");
        BackendTestSupport.waitUntil(() -> logged("AdGainNativeAdData", "onVideoCompleted"));
        List<String> video = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdGainNativeAdData")) {
            if (item.msg.startsWith("onVideo")) {
                video.add(item.msg);
            }
        }
        assertEquals(List.of("onVideoLoad", "onVideoStart", "onVideoCompleted"), video);
        assertEquals(List.of("video load", "video start", "video completed"), windMillVideoEvents());
    }

    private static List<String> windMillVideoEvents() {
        List<String> video = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WMCustomNativeAdData")) {
            int at = item.msg.indexOf("video ");
            if (at >= 0) {
                video.add(item.msg.substring(at));
            }
        }
        return video;
    }

    @Test
    public void downloadAdCarriesItsAppInfoAndReportsDownloadSteps() throws Exception {
        launchWithHomeAd("ag_native_1");
        BackendTestSupport.waitUntil(() -> logged("MainActivity", "home_native shown"));
        String data = homeAd().toString();
        assertTrue(data, data.contains("Sample Download App") && data.contains("2.3.1") && data.contains("31457280")
                && data.contains("com.example.adgain.sample") && data.contains("Example Developer"));

        Button cta = (Button) homeView(Button.class, "Download");
        cta.performClick();
        cta.performClick();
        cta.performClick();
        assertEquals(2, count("WMCustomNativeAdData", "download active"));
        assertEquals(1, count("WMCustomNativeAdData", "download paused"));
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

        controller.pause().stop().destroy();
        assertTrue(logged("AdGainNativeAdData", "destroy"));
        assertFalse("click views released", cta.hasOnClickListeners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, count("WMCustomNativeAdData", "download finished"));
    }
}
