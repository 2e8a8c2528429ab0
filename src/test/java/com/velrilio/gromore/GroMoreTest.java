/*
 * Covers the GroMore proxy's start and its express banner adapter. The banner is tested both when
 * WindMill's mediation places it into a container and when Recording adapters are loaded directly.
 * Every outcome is appended to calls, so each test asserts the exact order of init results, load
 * results and show, click and close events. init() captures the TTAdConfig.Builder the proxy hands
 * to callInitBefore, and idle() pumps the loop a fixed number of rounds.
 */
package com.velrilio.gromore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.bidResult;
import static standin.TestSupport.loadListener;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TestSupport;

/** GroMore's start and its express banner, as WindMill drives them (the banner as the banner example does). */
@RunWith(RobolectricTestRunner.class)
public class GroMoreTest {
    private final List<String> calls = new ArrayList<>();

    /** A client-bidding banner adapter used outside WindMill, recording what it tells its host. */
    private class Recording extends BannerAdAdapter {
        @Override
        public int getBiddingType() {
            // Returning 1 makes the adapter report its price through callLoadBiddingSuccess before
            // callLoadSuccess, as the expected order "bid 900", "loaded" shows.
            return 1;
        }

        @Override
        public void callLoadFail(WMAdapterError error) {
            calls.add(error.toString());
        }

        @Override
        public void callLoadBiddingSuccess(BidPrice price) {
            calls.add("bid " + price.getPrice());
        }

        @Override
        public void callLoadSuccess() {
            calls.add("loaded");
        }
    }

    @After
    public void restoreSwitches() {
        // Personalisation is process-wide and the first test turns it off, so it is restored for
        // the tests that follow.
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(true);
    }

    @Test
    public void initStartsTheSdkInMediationModeWithWindMillsSwitches() throws Exception {
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(false);
        TTAdConfig.Builder[] builder = new TTAdConfig.Builder[1];
        // The second, successful init overwrites whatever builder the first may have left, so
        // builder[0] reflects the start that succeeded.
        init(Map.of(), builder);
        init(Map.of("appId", "5200001"), builder);
        assertEquals(List.of("600400 adn init error; 渠道AppId为空", "success"), calls);
        TTAdConfig config = builder[0].build();
        assertTrue(config.isUseMediation());
        // Personalisation was off when the config was built, so the data carries personal_ads_type
        // "0".
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]", config.getData());
        IMediationPrivacyConfig privacy = config.getCustomController().getMediationPrivacyConfig();
        assertTrue(privacy.isLimitPersonalAds());
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(true);
        // The privacy config reads WindMill's switch at the time it is asked, not at build time,
        // so turning personalisation back on changes its answer.
        assertFalse(privacy.isLimitPersonalAds());
    }

    @Test
    public void bannerWinsShowsAndClosesOnDislike() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        Map<String, Object> size = new HashMap<>();
        size.put("ad_key_width", 320);
        size.put("ad_key_height", 50);
        Mediation.Slot[] winner = new Mediation.Slot[1];
        Mediation.load(activity, "wm_banner_gromore", WMCustomBannerAdapter.class, size,
                loadListener(calls, WindMillError::getMessage, slot -> {
                    winner[0] = slot;
                    container.addView(((WMCustomBannerAdapter) slot.adapter()).getBannerView());
                }));
        idle(100);
        // After 100 rounds the winning banner is in the container and has been shown exactly once.
        assertEquals(List.of(Mediation.SHOW), calls);
        BannerAdAdapter adapter = (BannerAdAdapter) winner[0].adapter();
        TTNativeExpressAd ad = (TTNativeExpressAd) adapter.getChannelObject();
        assertEquals("900", winner[0].adInfo().geteCPM());
        // The win notice carries the banner's price of 900 as a float, matching the eCPM string
        // that the slot reports.
        assertEquals(List.of("win 900.0"), ad.getBidNotices());
        Map<String, Object> extra = adapter.getMediaExtraOption();
        // The adapter's media extras repeat the ad's request_id and add the SDK and plugin
        // versions.
        assertEquals(ad.getMediaExtraInfo().get("request_id"), extra.get("request_id"));
        assertEquals("6.8.0.0", extra.get("extra_sdk_version"));
        assertEquals("5.0.0", extra.get("extra_plugin_version"));

        ViewGroup banner = (ViewGroup) container.getChildAt(0);
        // A click on the first child counts as an ad click, and a click on the second counts as
        // the dislike, which closes the banner.
        banner.getChildAt(0).performClick();
        banner.getChildAt(1).performClick();
        idle(1);
        assertEquals(List.of(Mediation.SHOW, Mediation.CLICK, Mediation.CLOSE), calls);

        // A loss names the winner's reason and channel in CSJ's codes; one without a price is dropped.
        adapter.notifyBiddingResult(bidResult(false, "1200", null, WMBidResult.LoseReason.TIMEOUT, 16, 0));
        adapter.notifyBiddingResult(bidResult(false, null, null, WMBidResult.LoseReason.BID_FAIL, 21, 0));
        // The first loss becomes price 1200.0 with reason code 2 and channel ylh. The second has
        // no win price and sends nothing.
        assertEquals(List.of("win 900.0", "loss 1200.0 2 ylh"), ad.getBidNotices());
    }

    @Test
    public void bannerRulesAndErrors() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        init(Map.of("appId", "5200001"), new TTAdConfig.Builder[1]);
        calls.clear();
        Recording fromAdSize = new Recording();
        fromAdSize.loadAd(activity, null, Map.of("placementId", "gro_banner_1", "adSize", "640x100"));
        new Recording().loadAd(activity, Map.of(), Map.of("placementId", "gro_none"));
        new Recording().loadAd(activity.getApplicationContext(), Map.of(), Map.of("placementId", "gro_banner_1"));
        idle(100);
        // The application-context load fails at once, before either other load has answered, so
        // its error comes first. gro_none has no fill, and gro_banner_1 bids 900 and then loads.
        assertEquals(List.of("WMAdapterError{600401/140: adn load error: 传入的 context 必须为 activity}",
                "WMAdapterError{20001/20001: no ad for gro_none, reason: 20001}", "bid 900", "loaded"), calls);
        // Without a slot size the server's adSize is halved.
        float density = activity.getResources().getDisplayMetrics().density;
        // Halving adSize 640x100 gives 320x50 dp; at a density of 2, for example, that is 640x100
        // pixels.
        assertEquals(Math.round(320 * density), fromAdSize.getBannerView().getLayoutParams().width);
        assertEquals(Math.round(50 * density), fromAdSize.getBannerView().getLayoutParams().height);
        // Neither null nor a plain View carries a price, so both give "-1".
        assertEquals("-1", AdapterProxy.getBestEcpm(null));
        assertEquals("-1", AdapterProxy.getBestEcpm(new View(activity)));
    }

    private void init(Map<String, Object> extras, TTAdConfig.Builder[] builder) throws InterruptedException {
        new AdapterProxy() {
            @Override
            public void callInitBefore(Object config) {
                builder[0] = (TTAdConfig.Builder) config;
            }

            @Override
            public void callInitSuccess() {
                calls.add("success");
            }

            @Override
            public void callInitFail(int code, String message) {
                calls.add(code + " " + message);
            }
        }.initializeADN(RuntimeEnvironment.getApplication(), extras);
        idle(10);
    }

    private static void idle(int steps) throws InterruptedException {
        // The condition never holds, so this always runs every step instead of stopping early.
        TestSupport.runUntil(() -> false, steps, 20, 0);
    }
}
