/*
 * Exercises the GDT proxy's init, the way it maps WindMill's privacy switches and controller onto
 * GDT's GlobalSetting, and its static bidding helpers. Recorder captures init outcomes, and init()
 * builds a fresh proxy for each call and waits for its result. privacy() reads back three settings
 * as one string, so most checks compare against strings such as "true false false". GlobalSetting
 * and WindMill's switches are process-wide, so personalisation is forced on before and after each
 * test.
 */
package com.velrilio.gdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static standin.TestSupport.bidResult;
import static standin.TestSupport.runUntil;
import static standin.TestSupport.startWindMill;

import android.content.Context;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.custom.WMCustomBaseAdapter;
import com.velrilio.sdk.models.WMBidResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GDT's proxy: its start, how WindMill's privacy switches reach the SDK, and the bidding helpers. */
@RunWith(RobolectricTestRunner.class)
public class GdtProxyTest {
    /** Records the init outcome that the proxy hands WindMill. */
    static class Recorder extends AdapterProxy {
        final List<String> results = new ArrayList<>();

        @Override
        public void callInitSuccess() {
            results.add("success");
        }

        @Override
        public void callInitFail(int code, String message) {
            results.add(code + " " + message);
        }
    }

    /** A GDT ad that keeps the notices sent to it. */
    static class Notices extends LiteAbstractAD implements NativeUnifiedADData {
        final List<String> sent = new ArrayList<>();

        @Override
        public void sendWinNotification(Map<String, Object> map) {
            // A TreeMap sorts the keys so the recorded string does not depend on the map's
            // iteration order.
            sent.add("win " + new TreeMap<>(map));
        }

        @Override
        public void sendLossNotification(Map<String, Object> map) {
            sent.add("loss " + new TreeMap<>(map));
        }
    }

    /** Other tests (the app's start among them) may leave personalised ads off. */
    @Before
    @After
    public void personalisedOn() {
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(true);
    }

    @Test
    public void startsTheSdkAndTakesWindMillsPrivacyChanges() throws Exception {
        Recorder proxy = init("1100001");
        assertEquals(List.of("success"), proxy.results);
        assertEquals("4.620.1490", proxy.getNetworkSdkVersion());
        // Personalisation is on at this point, which GDT reads back as state 0; turning it off
        // below gives 1.
        assertEquals(0, GlobalSetting.getPersonalizedState());

        // WindMill as host: its start initialises the GDT proxy, and a switch change reaches it.
        Controller controller = new Controller();
        controller.allowed = false;
        // The controller denies everything, so the switch change below must also carry those
        // denials to the SDK.
        startWindMill(controller);
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(false);
        assertEquals(1, GlobalSetting.getPersonalizedState());
        assertEquals("false false false", privacy());
    }

    @Test
    public void missingAppIdOrRefusedStartFailsInit() throws Exception {
        // An empty appId fails with its own message, while an unregistered one carries the SDK's
        // refusal text into the message.
        assertEquals(List.of("600400 adn init error; 渠道AppId为空"), init("").results);
        assertEquals(List.of("600400 adn init error; 渠道初始化报错: appId 1100999 is not registered"),
                init("1100999").results);
    }

    @Test
    public void privacyMapDeniesAtInitAndWritesBothWaysOnChange() throws Exception {
        Controller controller = new Controller();
        startWindMill(controller);
        Recorder proxy = init("1100001");
        // With everything allowed, an explicit change notice grants android id, cell id and app
        // installs.
        proxy.notifyPrivacyStatusChange();
        assertEquals("true true true", privacy());

        controller.allowed = false;
        init("1100001");
        assertEquals("false false false", privacy());
        // A denying controller at init also denies each of these further keys.
        for (String key : new String[]{"mac_address", "ssid", "bssid", "wipaddr", "mipaddr", "device_id", "netop"}) {
            assertEquals(key, false, GlobalSetting.getAgreeReadPrivacyInfo().get(key));
        }
        // Allowed again: init only ever denies, so the denials stay until a change writes them.
        controller.allowed = true;
        init("1100001");
        assertEquals("false false false", privacy());
        proxy.notifyPrivacyStatusChange();
        assertEquals("true true true", privacy());
        // Personalisation off denies cell id and app installs whatever the controller allows.
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(false);
        assertEquals("true false false", privacy());
    }

    @Test
    public void biddingHelpersNotifyTheAdAndGiveTheToken() throws Exception {
        init("1100001");
        Notices ad = new Notices();
        // Native helpers: a win is sent, and a loss is sent only when the adapter is ready, so the
        // third call sends nothing. A null ad is skipped without error.
        AdapterProxy.notifyNativeBiddingResult(bidResult(true, "15", "12", null, 0, 1), ad, adapter(true));
        AdapterProxy.notifyNativeBiddingResult(bidResult(false, "30", "15", WMBidResult.LoseReason.BID_FAIL, 0, 1), ad, adapter(true));
        AdapterProxy.notifyNativeBiddingResult(bidResult(false, "30", "15", WMBidResult.LoseReason.BID_FAIL, 0, 1), ad, adapter(false));
        AdapterProxy.notifyNativeBiddingResult(bidResult(true, "15", "12", null, 0, 1), null, adapter(true));
        // For other GDT ads a win goes out whatever the readiness, a loss only when ready.
        AdapterProxy.notifyBiddingResult(bidResult(true, "20", "10", null, 0, 0), ad, adapter(false));
        AdapterProxy.notifyBiddingResult(bidResult(false, "20", "10", WMBidResult.LoseReason.TIMEOUT, 0, 0), ad, adapter(false));
        AdapterProxy.notifyBiddingResult(bidResult(false, "20", "10", WMBidResult.LoseReason.TIMEOUT, 0, 0), ad, adapter(true));
        // Seven calls yield four notices. Each loss carries winPrice, the mapped lossReason
        // (BID_FAIL gives 1, TIMEOUT gives 101) and an adnId, with keys printed in sorted order.
        assertEquals(List.of("win {expectCostPrice=15, highestLossPrice=12}", "loss {adnId=4, lossReason=1, winPrice=30}",
                "win {expectCostPrice=20, highestLossPrice=10}", "loss {adnId=2, lossReason=101, winPrice=20}"), ad.sent);

        Map<String, Object> server = new HashMap<>();
        server.put("placementId", "gdt_native_1");
        Map<String, String> token = AdapterProxy.getBiddingToken(RuntimeEnvironment.getApplication(), null, server);
        // buyer_id must be a 36-character string. sdk_info is Base64 of a JSON object holding the
        // placement and the appId of the last successful init.
        assertEquals(36, token.get("buyer_id").length());
        JSONObject info = new JSONObject(new String(Base64.getDecoder().decode(token.get("sdk_info")), StandardCharsets.UTF_8));
        assertEquals("gdt_native_1", info.getString("placementId"));
        assertEquals("1100001", info.getString("appId"));
        server.put("placementId", "gdt_unknown");
        // A placement the SDK does not know yields no token at all, rather than an empty map.
        assertNull(AdapterProxy.getBiddingToken(RuntimeEnvironment.getApplication(), null, server));
    }

    @Test
    public void bidInfoMapAndLossReasonCodes() {
        // highestLossPrice is kept only when it does not exceed the win price. For example, 12
        // against a win of 10 becomes the int 0, while 10 against 10 stays the string "10".
        assertEquals(0, AdapterProxy.castBiddingInfo(bidResult(true, "10", "12", null, 0, 1)).get("highestLossPrice"));
        assertEquals("10", AdapterProxy.castBiddingInfo(bidResult(true, "10", "10", null, 0, 1)).get("highestLossPrice"));
        Object[][] cases = {
                {WMBidResult.LoseReason.BID_FAIL, 1}, {WMBidResult.LoseReason.LOW_FLOOR_PRICE, 10001},
                {WMBidResult.LoseReason.OTHER, 10001}, {WMBidResult.LoseReason.NO_FILL, 2},
                {WMBidResult.LoseReason.TIMEOUT, 101}, {WMBidResult.LoseReason.CACHE_EXPIRED, null}, {null, null},
        };
        for (Object[] c : cases) {
            // Every loss map holds winPrice plus one other entry, and lossReason is added only for
            // reasons that have a code. So CACHE_EXPIRED and null give 2 entries and the rest give
            // 3.
            Map<String, Object> info = AdapterProxy.castBiddingInfo(bidResult(false, "30", "5", (WMBidResult.LoseReason) c[0], 0, 2));
            assertEquals(String.valueOf(c[0]), c[1], info.get("lossReason"));
            assertEquals(c[1] == null ? 2 : 3, info.size());
            assertEquals("30", info.get("winPrice"));
        }
    }

    @Test
    public void detailCodeIsTheNumberAfterItsLabel() {
        // The code is the run of digits after the full-width colon label, with spaces skipped, so
        // "  4001" gives "4001".
        assertEquals("4001", AdapterProxy.getDetailCode("加载失败，详细码：  4001，请重试"));
        // Only the first label counts.
        assertEquals("12", AdapterProxy.getDetailCode("详细码：12 详细码：13"));
        // An ASCII colon does not match the label, and a tab before the digits is not skipped;
        // both give "", as null does.
        assertEquals("", AdapterProxy.getDetailCode("详细码: 12"));
        assertEquals("", AdapterProxy.getDetailCode("详细码：\t12"));
        assertEquals("", AdapterProxy.getDetailCode(null));
    }

    /** Allows everything, or nothing. */
    static class Controller extends WMCustomController {
        /**
         * Mutable, so a test can flip every permission between inits.
         */
        boolean allowed = true;

        @Override
        public boolean isCanUseAndroidId() {
            return allowed;
        }

        @Override
        public boolean isCanUseLocation() {
            return allowed;
        }

        @Override
        public boolean isCanUseAppList() {
            return allowed;
        }
    }

    /** What the SDK was told about android id and cell id, and whether it may collect app installs. */
    private static String privacy() {
        Map<String, Boolean> privacy = GlobalSetting.getAgreeReadPrivacyInfo();
        // Joins the two map entries and the app-install switch as "android_id cell_id installs".
        return privacy.get("android_id") + " " + privacy.get("cell_id") + " " + GlobalSetting.isEnableCollectAppInstallStatus();
    }

    private static Recorder init(String appId) throws Exception {
        Map<String, Object> extras = new HashMap<>();
        extras.put("appId", appId);
        Recorder proxy = new Recorder();
        proxy.initializeADN(RuntimeEnvironment.getApplication(), extras);
        // Waits until the proxy reports either outcome, so init returns only after a success or
        // failure has been recorded.
        runUntil(() -> !proxy.results.isEmpty(), 50, 0, 5);
        return proxy;
    }

    private static WMCustomBaseAdapter adapter(boolean ready) {
        // An adapter that only reports the given readiness, which the bidding helpers consult when
        // deciding whether to send loss notices.
        return new WMCustomBaseAdapter() {
            @Override
            public void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
            }

            @Override
            public boolean isReady() {
                return ready;
            }
        };
    }
}
