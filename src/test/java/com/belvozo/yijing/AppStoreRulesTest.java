/*
 * Checks AppStore's persisted rules through new instances on the same preferences file, so an
 * assertion on a new AppStore shows a value was saved rather than only held in memory.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppStore's daily AI quota and its consent records. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("teleprompter_native_v1", Context.MODE_PRIVATE);

    @Test
    public void aiQuotaCountsDownPerDayWithinZeroToFive() {
        AppStore store = new AppStore(context);
        assertEquals(5, store.aiRemaining());
        store.consumeAiUse();
        // A new instance reading 4 shows that consuming is written through at once.
        assertEquals(4, new AppStore(context).aiRemaining());
        store.setAiRemaining(0);
        // Consuming at zero leaves zero rather than going negative.
        store.consumeAiUse();
        assertEquals(0, store.aiRemaining());
        // Values outside 0..5 are clamped: 9 reads back as 5 and -2 as 0.
        store.setAiRemaining(9);
        assertEquals(5, store.aiRemaining());
        store.setAiRemaining(-2);
        assertEquals(0, store.aiRemaining());
        // A record from another day counts as a fresh day.
        preferences.edit().putString("android_float_prompt_ai_quota_v1", "{\"date\":\"2000-01-01\",\"used\":5}").commit();
        // A record dated another day with used 5 would otherwise mean 0 left.
        assertEquals(5, store.aiRemaining());
    }

    @Test
    public void consentsPersistAndPrivacyCountsByPresence() {
        AppStore store = new AppStore(context);
        assertFalse(store.privacyGranted());
        assertFalse(store.aiCloudConsentGranted());
        store.setPrivacyGranted(true);
        store.setAiCloudConsentGranted(true);
        AppStore reloaded = new AppStore(context);
        assertTrue(reloaded.privacyGranted());
        assertTrue(reloaded.aiCloudConsentGranted());
        // Any stored record counts as granted; withdrawing removes it.
        preferences.edit().putString(AppStore.KEY_PRIVACY, "").commit();
        assertTrue(reloaded.privacyGranted());
        reloaded.setPrivacyGranted(false);
        // The change made through reloaded is seen by store, so neither instance may keep its own
        // copy of the flag; the AI-cloud consent stays untouched.
        assertFalse(store.privacyGranted());
        assertTrue(store.aiCloudConsentGranted());
    }
}
