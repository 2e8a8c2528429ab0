/*
 * Checks that MainActivity holds ads and start-up back until privacy consent is given. An early
 * interstitial request is refused with PRIVACY_NOT_GRANTED and the store shows no consent.
 * Clicking the consent dialog's positive button records consent and lets start-up go on until a
 * client token is saved in the teleprompter_device preferences.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.loggedExactly;
import static standin.TestSupport.runUntil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTestSupport {
    @Test
    public void adsWaitForConsentThenStartUpBegins() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.adManager.requestAd("early", AdSlots.INTERSTITIAL, null, null);
        // Idling the main looper delivers the ad manager's refusal before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loggedExactly("MainActivity", "early unavailable PRIVACY_NOT_GRANTED"));
        assertFalse(activity.store.privacyGranted());

        // setup() ran start-up, which left the consent dialog as the most recent dialog shown.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.store.privacyGranted());
        SharedPreferences device = activity.getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE);
        // The token is saved only after work that follows consent, so the looper is stepped in 50
        // ms simulated steps, with a short real pause each, until the preference key appears.
        runUntil(() -> device.contains("client_token"), 200, 50, 10);
        // The key alone is not enough: the saved token must also be non-empty.
        assertFalse(device.getString("client_token", "").isEmpty());
        controller.pause().stop().destroy();
    }
}
