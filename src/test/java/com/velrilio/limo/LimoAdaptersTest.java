/*
 * Tests the Limo proxy, which starts the Velmera SDK from a custom_info JSON string, and a Limo
 * banner loaded through WindMill's mediation. init() clears calls, runs the proxy and waits for a
 * result, then returns the recorded calls as one string so each case compares a single value. The
 * banner test initialises Velmera itself and loads the banner through Mediation into a container.
 * It then waits for show and close events that arrive without any action from the test.
 */
package com.velrilio.limo;

import static com.velmera.VelmeraTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestSupport.loadListener;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmera.VelmeraTestSupport;
import com.velmera.core.VelmeraCore;
import com.velmera.sdk.VelmeraCustomController;
import com.velmera.sdk.VelmeraSdk;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.custom.Mediation;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdData;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LimoAdaptersTest {
    /**
     * Copy-on-write, so await can read the list while callbacks append to it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private String init(String customInfo) throws Exception {
        calls.clear();
        LimoCustomerProxy proxy = new LimoCustomerProxy() {
            @Override public void callInitSuccess() { calls.add("success"); }
            @Override public void callInitFail(int code, String message) { calls.add("fail " + code); }
        };
        proxy.initializeADN(RuntimeEnvironment.getApplication(), Map.of("custom_info", customInfo));
        // Returns as soon as either callback has recorded an outcome.
        await(() -> !calls.isEmpty(), 5000);
        return calls.toString();
    }

    @Test
    public void proxyInitialisesVelmeraFromCustomInfoAndFailsOnBadInfo() throws Exception {
        // custom_info is taken from the windmill networks.limo extras in the ad data, so the proxy
        // starts with the full configuration.
        assertEquals("[success]", init(AdData.section("windmill").getJSONObject("networks").getJSONObject("limo")
                .getJSONObject("extras").getString("custom_info")));
        assertEquals("vm_app_1", VelmeraSdk.getInstance(null).getVelmeraCore().getInitConfig().getAppId());
        // The ad data's settings map, positions and platforms are in force.
        assertEquals(4000, VelmeraCore.getLoadTimeout("vm_app_1", "vm_reward_pos_1"));
        assertEquals(4, VelmeraCore.configPositions.size());
        assertTrue(VelmeraCore.initParams.containsKey("Velmera"));
        // Unparseable JSON fails with WindMill's adapter-load code, an object without appId fails
        // with 400, and an unknown appId fails with 1002, each as a single fail entry.
        assertEquals("[fail " + WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode() + "]", init("not json"));
        assertEquals("[fail 400]", init("{}"));
        assertEquals("[fail 1002]", init("{\"appId\":\"vm_app_unknown\"}"));
    }

    @Test
    public void proxyHandsVelmeraAControllerThatAsksWindMills() throws Exception {
        TestSupport.startWindMill(new WMCustomController() {
            @Override public boolean isCanUseLocation() { return false; }
            @Override public String getDevOaid() { return "oaid-1"; }
        });
        try {
            assertEquals("[success]", init("{\"appId\":\"vm_app_1\"}"));
            // The controller the proxy gives Velmera answers by asking WindMill's controller, so
            // the location denial and the OAID set above come through.
            VelmeraCustomController bridged = VelmeraSdk.getInstance(null).getVelmeraCore().getInitConfig().getCustomController();
            assertFalse(bridged.isCanUseLocation());
            assertEquals("oaid-1", bridged.getDevOaid());
            assertFalse(bridged.isSupportPersonalized());
        } finally {
            // WindMill's controller is process-wide, so it is cleared even when an assertion
            // fails.
            TestSupport.startWindMill(null);
        }
    }

    /** WindMill's part as in examples/BannerExample: the winner's banner view goes into a container. */
    @Test
    public void bannerLoadsShowsInItsViewAndCloses() throws Exception {
        // Velmera is started directly, without the proxy, before the banner load.
        VelmeraTestSupport.initialize();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        Mediation.load(activity, "wm_banner_limo", WMCustomBannerAdapter.class, null,
                loadListener(calls, error -> "failed " + error, winner -> {
                    container.addView(((WMCustomBannerAdapter) winner.adapter()).getBannerView());
                    calls.add("loaded");
                }));
        // The winner callback adds the view and then records loaded, so loaded precedes SHOW in
        // the list.
        await(() -> calls.contains(Mediation.SHOW), 10_000);
        assertEquals(List.of("loaded", Mediation.SHOW), calls);
        View banner = container.getChildAt(0);
        // custom_info's adSize "320x50" sizes the view.
        assertEquals(50, banner.getMinimumHeight());
        assertEquals("Velmera banner", ((TextView) ((FrameLayout) banner).getChildAt(0)).getText().toString());
        // Close comes without any click, so the test only waits for it.
        await(() -> calls.contains(Mediation.CLOSE), 10_000);
        assertEquals(List.of("loaded", Mediation.SHOW, Mediation.CLOSE), calls);
    }
}
