/*
 * Tests the Qumeng adapters hosted by WindMill. Init runs through an anonymous AdapterProxy that
 * records its callbacks and keeps the QMConfig.Builder it gets, from which the privacy control is
 * built and asked questions. Ad tests install routed ad data with QumengTestData, load through
 * WindMill's public ad classes with reflective recorder listeners, and poll until events arrive.
 * Results are checked against the shared events list and against log lines from the QMSdk and
 * WindMill tags. Ad data and the global personalisation switch are restored after every test.
 */
package com.velrilio.qumeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.findStartingWith;
import static standin.TestSupport.loadListener;
import static standin.TestSupport.logged;
import static standin.TestSupport.loggedExactly;
import static standin.TestSupport.messages;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qumeng.advlib.core.IQLocation;
import com.qumeng.advlib.core.QMConfig;
import com.qumeng.advlib.core.QMCustomControl;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.interstitial.WMInterstitialAd;
import com.velrilio.sdk.interstitial.WMInterstitialAdListener;
import com.velrilio.sdk.interstitial.WMInterstitialAdRequest;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardAd;
import com.velrilio.sdk.reward.WMRewardAdListener;
import com.velrilio.sdk.reward.WMRewardAdRequest;
import com.velrilio.sdk.splash.WMSplashAd;
import com.velrilio.sdk.splash.WMSplashAdListener;
import com.velrilio.sdk.splash.WMSplashAdRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TestSupport;

/** The Qumeng adapters hosted by WindMill: init, bidding notices and their rules. */
@RunWith(RobolectricTestRunner.class)
public class QumengAdaptersTest {
    /**
     * Filled by both the init callbacks and every recorder listener; JUnit makes a new instance
     * per test, so it starts empty each time.
     */
    private final List<String> events = new ArrayList<>();
    /** What the proxy handed WindMill before starting the SDK. */
    private QMConfig.Builder config;
    /**
     * Fresh resumed activity per test; playErrorsCarryTheAdaptersCodes finishes it on purpose.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.resetAdData();
        // The personalisation switch lives on the shared WindMillAd instance, so it is turned back
        // on for whatever test runs next.
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(true);
    }

    @Test
    public void initAnswersDeviceQuestionsFromWindMillController() throws Exception {
        // Coordinates expected back unchanged through IQLocation, with location type 1.
        Location location = new Location("gps");
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        PackageInfo app = new PackageInfo();
        WMCustomController controller = new WMCustomController() {
            // Android id use is refused but an id is still supplied; the control is expected to
            // pass both answers on as given.
            @Override public boolean isCanUseAndroidId() { return false; }
            @Override public String getAndroidId() { return "aid-7"; }
            @Override public String getDevOaid() { return "oaid-7"; }
            @Override public List<PackageInfo> getInstalledPackages() { return Collections.singletonList(app); }
            @Override public Location getLocation() { return location; }
        };
        // With personalisation on, the app list and location come from the controller.
        QMCustomControl control = initWith(controller, true);
        assertEquals(List.of("initSuccess"), events);
        assertFalse(control.isCanUseAndroidId());
        assertEquals("aid-7", control.getAndroidId());
        // The host supplies its OAID, so the SDK is not to read one itself.
        assertEquals("oaid-7", control.getOaid());
        assertFalse(control.isCanUseOaid());
        // Allowed because personalisation is on; the list is the controller's single PackageInfo.
        assertTrue(control.isCanUseAppList());
        assertEquals(List.of(app), control.getAppList());
        IQLocation where = control.getQLocation();
        assertEquals(31.25, where.getLatitude(), 0);
        assertEquals(121.5, where.getLongitude(), 0);
        assertEquals(1, where.getType());
    }

    @Test
    public void privacyAnswersFollowThePersonalisationSwitch() throws Exception {
        Location location = new Location("gps");
        // Personalisation is off here, so controller answers for app list and location are
        // expected to be overridden.
        QMCustomControl control = initWith(new WMCustomController() {
            @Override public boolean isCanUsePhoneState() { return true; }
            @Override public List<PackageInfo> getInstalledPackages() { return Collections.singletonList(new PackageInfo()); }
            @Override public Location getLocation() { return location; }
        }, false);
        // Off (as AdManager sets it): no app list and no location, whatever the controller allows.
        assertFalse(control.isCanUseAppList());
        assertTrue(control.getAppList().isEmpty());
        assertNull(control.getQLocation());
        // Phone state is refused in any case.
        assertFalse(control.isCanUsePhoneState());
        // Turning the switch on changes the same control's answers without a new init, so the
        // control reads the switch on each call.
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(true);
        assertTrue(control.isCanUseAppList());
        assertEquals(1, control.getAppList().size());

        // Without a controller (AdManager gives none) the SDK's own defaults answer.
        QMCustomControl defaults = initWith(null, true);
        assertTrue(defaults.isCanUseAndroidId());
        assertNull(defaults.getOaid());
        assertNull(defaults.getAppList());
        assertFalse(defaults.isCanUsePhoneState());
    }

    @Test
    public void initThatThrowsEndsInInitFailure() {
        // A null extras map makes init() pass a null context and an empty map; the start is
        // expected to end in exactly one initFail. startsWith allows extra detail after the fixed
        // text.
        init(null);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("initFail 600400 adn init error; 渠道初始化崩溃异常"));
    }

    @Test
    public void bannerShowsOnScreenAndReportsClickAndClose() throws Exception {
        // WindMill's part as the banner example plays it: load, then put the banner view on screen.
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // WindMill's load picks the banner winner; only then is its view put on screen, after
        // which "show" is expected.
        Mediation.load(activity, "wm_banner_qumeng", WMCustomBannerAdapter.class, new HashMap<>(), loadListener(events,
                error -> "loadFailed " + error.getErrorCode(),
                winner -> container.addView(((WMCustomBannerAdapter) winner.adapter()).getBannerView())));
        // Polls because the banner loads asynchronously; the same applies to every run() below.
        run(() -> events.contains("show"));
        TextView title = findStartingWith(container, "Qumeng banner");
        ((View) title.getParent()).performClick();
        findStartingWith(container, "×").performClick();
        run(() -> events.contains("close"));
        assertEquals(List.of("show", "click", "close"), events);
        // After close the banner view is gone, so no text starting with the title is found.
        assertNull(findStartingWith(container, "Qumeng banner"));
    }

    @Test
    public void biddingWinnerGetsWinNoticeAndLoserLossNoticeWithWinningPrice() throws Exception {
        // Two bidding entries, 1 each: qm_reward_low with eCPM 800 and qm_reward_1 from the
        // default fills. qm_reward_1 wins at 1300, and the loser's loss notice carries that
        // winning price with code 101 and channel "other".
        QumengTestData.use(new JSONObject().put("wm_reward", new JSONArray()
                        .put(QumengTestData.entry(RewardAdAdapter.class, 1, "qm_reward_low"))
                        .put(QumengTestData.entry(RewardAdAdapter.class, 1, "qm_reward_1"))),
                new JSONObject().put("qm_reward_low", fill("Low reward", 800)));
        WMRewardAd ad = new WMRewardAd(activity, new WMRewardAdRequest("wm_reward", null, Collections.emptyMap()));
        ad.setRewardAdListener(recorder(WMRewardAdListener.class));
        ad.loadAd();
        run(() -> events.contains("onVideoAdLoadSuccess"));
        assertTrue(loggedExactly("QMSdk", "winNotice slot=qm_reward_1 price=1300"));
        assertTrue(loggedExactly("QMSdk", "lossNotice slot=qm_reward_low price=1300 code=101 channel=other"));

        // Every play callback carries the winner's eCPM 1300 through its AdInfo, as the recorder
        // writes it.
        ad.showAd(activity, new HashMap<>());
        run(() -> events.contains("onVideoAdClosed 1300"));
        assertEquals(List.of("onVideoAdLoadSuccess", "onVideoAdPlayStart 1300", "onVideoAdPlayEnd 1300",
                "onVideoRewarded 1300", "onVideoAdClosed 1300"), events);
    }

    @Test
    public void nonPositiveEcpmBidsZero() throws Exception {
        // A fill eCPM of -5 is expected to bid and be reported as 0.
        QumengTestData.use(new JSONObject().put("wm_interstitial", QumengTestData.entry(InterstitialAdAdapter.class, 1, "qm_inter_free")),
                new JSONObject().put("qm_inter_free", fill("Free interstitial", -5)));
        WMInterstitialAd ad = new WMInterstitialAd(activity, new WMInterstitialAdRequest("wm_interstitial", null, Collections.emptyMap()));
        ad.setInterstitialAdListener(recorder(WMInterstitialAdListener.class));
        ad.loadAd();
        run(() -> events.contains("onInterstitialAdLoadSuccess"));
        assertTrue(loggedExactly("QMSdk", "winNotice slot=qm_inter_free price=0"));
    }

    @Test
    public void loadFailuresCarryTheAdaptersCodes() throws Exception {
        // Three non-bidding entries: a blank splash slot, an interstitial fill holding only an
        // eCPM, and a reward slot with no fill. All three reach the app listeners as 600300.
        QumengTestData.use(new JSONObject()
                        .put("wm_splash", QumengTestData.entry(SplashAdAdapter.class, 0, ""))
                        .put("wm_interstitial", QumengTestData.entry(InterstitialAdAdapter.class, 0, "qm_inter_empty"))
                        .put("wm_reward", QumengTestData.entry(RewardAdAdapter.class, 0, "qm_reward_missing")),
                new JSONObject().put("qm_inter_empty", new JSONObject().put("ecpm", 300)));
        WMSplashAd splash = new WMSplashAd(activity, new WMSplashAdRequest("wm_splash", null, Collections.emptyMap()));
        splash.setSplashAdListener(recorder(WMSplashAdListener.class));
        splash.loadAdAndShow(new FrameLayout(activity));
        WMInterstitialAd interstitial = new WMInterstitialAd(activity, new WMInterstitialAdRequest("wm_interstitial", null, Collections.emptyMap()));
        interstitial.setInterstitialAdListener(recorder(WMInterstitialAdListener.class));
        interstitial.loadAd();
        WMRewardAd reward = new WMRewardAd(activity, new WMRewardAdRequest("wm_reward", null, Collections.emptyMap()));
        reward.setRewardAdListener(recorder(WMRewardAdListener.class));
        reward.loadAd();
        // The three loads run at once, so the test waits for all three failures and checks them
        // without regard to order.
        run(() -> events.size() == 3);
        assertTrue(events.containsAll(List.of("onSplashAdFailToLoad 600300", "onInterstitialAdLoadError 600300", "onVideoAdLoadError 600300")));
        // Blank slot id: 141; loaded without an ad: 143; the SDK's own no-fill code passes through.
        assertTrue(logged("WindMill", "SplashAdAdapter, biddingType 0): WMAdapterError{600401/141: "));
        assertTrue(logged("WindMill", "InterstitialAdAdapter, biddingType 0): WMAdapterError{600401/143: "));
        assertTrue(logged("WindMill", "RewardAdAdapter, biddingType 0): WMAdapterError{2001/0: no ad for qm_reward_missing}"));
    }

    @Test
    public void playErrorsCarryTheAdaptersCodes() throws Exception {
        // Sends all three full-screen placements to their Qumeng-only entries in the default ad
        // data.
        QumengTestData.routeFullScreenToQumeng();
        WMSplashAd splash = new WMSplashAd(activity, new WMSplashAdRequest("wm_splash", null, Collections.emptyMap()));
        splash.setSplashAdListener(recorder(WMSplashAdListener.class));
        WMInterstitialAd interstitial = new WMInterstitialAd(activity, new WMInterstitialAdRequest("wm_interstitial", null, Collections.emptyMap()));
        interstitial.setInterstitialAdListener(recorder(WMInterstitialAdListener.class));
        interstitial.loadAd();
        WMRewardAd reward = new WMRewardAd(activity, new WMRewardAdRequest("wm_reward", null, Collections.emptyMap()));
        reward.setRewardAdListener(recorder(WMRewardAdListener.class));
        reward.loadAd();
        // Waits only for the interstitial and reward loads; the splash loads and shows later, in a
        // single call.
        run(() -> events.size() == 2);
        // Shown on an activity that is going away.
        activity.finish();
        splash.loadAdAndShow(new FrameLayout(activity));
        interstitial.showAd(activity, new HashMap<>());
        reward.showAd(activity, new HashMap<>());
        // Six events in all; only the three error events are checked, and each format has its own
        // code: splash and reward 600402, interstitial 3001.
        run(() -> events.size() == 6);
        assertTrue(events.toString(), events.containsAll(List.of("onSplashAdFailToPresent 600402",
                "onInterstitialAdPlayError 3001", "onVideoAdPlayError 600402")));
    }

    @Test
    public void splashClickAndSkipReachTheAppListener() throws Exception {
        // No extra fills: slot qm_splash_1 is served from the default Qumeng fills.
        QumengTestData.use(new JSONObject().put("wm_splash", QumengTestData.entry(SplashAdAdapter.class, 1, "qm_splash_1")), new JSONObject());
        FrameLayout container = new FrameLayout(activity);
        WMSplashAd splash = new WMSplashAd(activity, new WMSplashAdRequest("wm_splash", null, Collections.emptyMap()));
        splash.setSplashAdListener(recorder(WMSplashAdListener.class));
        splash.loadAdAndShow(container);
        run(() -> events.contains("onSplashAdSuccessPresent 1200"));
        // The splash view is the container's only child; clicking it is the ad click, then the
        // skip text closes it.
        container.getChildAt(0).performClick();
        findStartingWith(container, "跳过").performClick();
        run(() -> events.contains("onSplashClosed 1200"));
        assertEquals(List.of("onSplashAdSuccessLoad", "onSplashAdSuccessPresent 1200", "onSplashAdClicked 1200",
                "onSplashClosed 1200"), events);
        // Closing the splash removes its view from the container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void appDownloadIsReportedOncePerShow() throws Exception {
        // A download-type fill (interaction type 2) in a non-bidding entry; the close event is
        // expected to carry eCPM 0 even though the fill has 700.
        QumengTestData.use(new JSONObject().put("wm_interstitial", QumengTestData.entry(InterstitialAdAdapter.class, 0, "qm_inter_app")),
                new JSONObject().put("qm_inter_app", fill("App interstitial", 700).put("interactionType", 2)));
        WMInterstitialAd ad = new WMInterstitialAd(activity, new WMInterstitialAdRequest("wm_interstitial", null, Collections.emptyMap()));
        ad.setInterstitialAdListener(recorder(WMInterstitialAdListener.class));
        ad.loadAd();
        run(() -> events.contains("onInterstitialAdLoadSuccess"));
        ad.showAd(activity, new HashMap<>());
        View card = (View) findStartingWith(activity.getWindow().getDecorView(), "App interstitial").getParent();
        // Two clicks give two click events but only one "event download " log line for this show.
        card.performClick();
        card.performClick();
        run(() -> events.contains("onInterstitialAdClosed 0"));
        assertEquals(2, events.stream().filter(event -> event.startsWith("onInterstitialAdClicked")).count());
        assertEquals(1, messages("WindMill").stream().filter(message -> message.startsWith("event download ")).count());
    }

    @Test
    public void adapterErrorWithoutTheSdksJsonMessageKeepsTheGivenCode() {
        // A message that is not Qumeng's JSON form keeps both the given code and the message.
        WMAdapterError plain = AdapterProxy.getAdapterError(600401, "timeout");
        assertEquals(600401, plain.getErrorCode());
        assertEquals("timeout", plain.getMessage());
        String noMessage = "{\"err_code\":2001,\"err_msg\":\"\"}";
        // JSON with an empty err_msg is not unpacked: the given code 600402 and the whole string
        // are kept.
        assertEquals(600402, AdapterProxy.getAdapterError(600402, noMessage).getErrorCode());
        assertEquals(noMessage, AdapterProxy.getAdapterError(600402, noMessage).getMessage());
    }

    /** Starts WindMill with the controller and switch, then the proxy; the control it built. */
    private QMCustomControl initWith(WMCustomController controller, boolean personalised) {
        // Starts WindMill first so the proxy reads this controller; the switch is set after the
        // start so that its value is the one in force during init.
        WindMillAd.sharedAds().startWithAppId(activity, "wm_10003",
                new WMAdConfig.Builder().appId("wm_10003").customController(controller).build(), recorder(WindMillAd.WindMillAdInitListener.class));
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(personalised);
        // Qumeng app id passed to the proxy as init extras.
        init(new HashMap<>(Map.of("appId", "qm100001")));
        // config is set only by callInitBefore, so this fails with a null pointer if init never
        // reached that step.
        return config.build(activity).getCustomControl();
    }

    /** Runs the proxy's start outside WindMill, recording how it ends. */
    private void init(Map<String, Object> extras) {
        // Overrides the three init callbacks to record, so the start can run and be observed
        // without WindMill driving it.
        new AdapterProxy() {
            @Override public void callInitBefore(Object builder) { config = (QMConfig.Builder) builder; }
            @Override public void callInitSuccess() { events.add("initSuccess"); }
            @Override public void callInitFail(int code, String message) { events.add("initFail " + code + " " + message); }
        }.initializeADN(extras == null ? null : RuntimeEnvironment.getApplication(), extras == null ? new HashMap<>() : extras);
    }

    /**
     * Every fill made here is interaction type 1 unless the caller overwrites it, as
     * appDownloadIsReportedOncePerShow does.
     */
    private static JSONObject fill(String title, int ecpm) throws Exception {
        return new JSONObject().put("title", title).put("ecpm", ecpm).put("interactionType", 1);
    }

    /** A listener that writes each call as its name, then any error code and any eCPM. */
    private <T> T recorder(Class<T> type) {
        // A dynamic proxy implements any listener interface; each call is recorded and returns
        // null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            // equals, hashCode and toString are answered directly (identity, identity hash and the
            // interface name), so they never land in events.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName();
            }
            StringBuilder event = new StringBuilder(method.getName());
            // args is null for methods without parameters.
            for (Object arg : args == null ? new Object[0] : args) {
                // Error codes and eCPMs are appended in argument order, e.g. onVideoAdClosed with
                // an AdInfo of eCPM 1300 gives "onVideoAdClosed 1300".
                if (arg instanceof WindMillError) event.append(' ').append(((WindMillError) arg).getErrorCode());
                if (arg instanceof AdInfo) event.append(' ').append(((AdInfo) arg).geteCPM());
            }
            events.add(event.toString());
            return null;
        }));
    }

    private static void run(BooleanSupplier done) throws InterruptedException {
        // Polls the condition through TestSupport.runUntil with this class's fixed settings.
        TestSupport.runUntil(done, 400, 50, 0);
    }
}
