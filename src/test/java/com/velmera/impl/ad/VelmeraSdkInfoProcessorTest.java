/*
 * Checks what getSdkInfo answers for a position: an AES-encrypted, Base64 JSON list of bidding
 * tokens, or null when no unit qualifies. tokens() waits for the callback, decrypts the answer and
 * reduces it to sorted platform/unit pairs, so each test compares one string. Tests change the
 * init state and the ad data between calls. tearDown resets both, so later tests start ready and
 * with default data.
 */
package com.velmera.impl.ad;

import static com.velmera.VelmeraTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.velmera.VelmeraTestSupport;
import com.velmera.sdk.VelmeraSdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class VelmeraSdkInfoProcessorTest {
    @After
    public void tearDown() {
        TestSupport.resetAdData();
        // Restores the ready state that tokensAreFilteredAndNoneLeftAnswersNull turns off.
        SdkInitState.setReady(true);
    }

    /** The decrypted tokens as "platform/unit ...", or "none" when getSdkInfo answered null. */
    private static String tokens(String positionId) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // A null info is stored as the marker "none", so the reference is non-null once the
        // callback has run, which is what await waits for.
        VelmeraSdk.getInstance(null).getSdkInfo(positionId, info -> answer.set(info == null ? "none" : info));
        await(() -> answer.get() != null, 5000);
        if (answer.get().equals("none")) {
            return "none";
        }
        // The protocol's AES: the key string's first 16 UTF-8 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Arrays.copyOf pads or cuts the key bytes to exactly 16, so the key is AES-128 whatever
        // the string's length.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 16), "AES"));
        JSONObject info = new JSONObject(new String(cipher.doFinal(Base64.decode(answer.get(), Base64.NO_WRAP)), StandardCharsets.UTF_8));
        // The decrypted JSON must name the same position that was asked for.
        assertEquals(positionId, info.getString("positon_id"));
        // The units load in parallel, so the tokens come in the order they finished.
        List<String> out = new ArrayList<>();
        JSONArray list = info.getJSONArray("tokens");
        for (int i = 0; i < list.length(); i++) {
            // Each token must carry non-empty info; only platform and unit id go into the result.
            assertTrue(list.getJSONObject(i).getString("info").length() > 0);
            out.add(list.getJSONObject(i).getString("platform") + '/' + list.getJSONObject(i).getString("unit_id"));
        }
        Collections.sort(out);
        return String.join(" ", out);
    }

    @Test
    public void getSdkInfoEncryptsTheTokensOfServerBiddingUnits() throws Exception {
        assertTrue(VelmeraTestSupport.initialize());
        // vm_rw_u3 takes no part in server bidding.
        assertEquals("Velmera/vm_rw_u1 Velmera/vm_rw_u2", tokens("vm_reward_pos_1"));
    }

    @Test
    public void tokensAreFilteredAndNoneLeftAnswersNull() throws Exception {
        assertTrue(VelmeraTestSupport.initialize());
        // Position vm_inter_pos_1 and an unknown id both yield no tokens.
        assertEquals("none", tokens("vm_inter_pos_1"));
        assertEquals("none", tokens("no_such_position"));
        // Before the init state is ready only the exchange's token goes out, at once.
        SdkInitState.setReady(false);
        // One token, whose platform is LM and whose unit id is empty.
        assertEquals("LM/", tokens("vm_reward_pos_1"));

        VelmeraTestSupport.useData("velmera", velmera ->
                velmera.getJSONObject("settings").put("forbid_show_platforms", new JSONArray().put("Velmera")));
        assertTrue(VelmeraTestSupport.initialize());
        assertEquals("none", tokens("vm_reward_pos_1"));

        // A unit whose platform answers no token is left out.
        VelmeraTestSupport.useData("velmera", velmera -> VelmeraTestSupport.unit(velmera, "vm_reward_pos_1", 0).put("adUnitId", ""));
        assertTrue(VelmeraTestSupport.initialize());
        assertEquals("Velmera/vm_rw_u2", tokens("vm_reward_pos_1"));
    }
}
