package com.belvozo.yijing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private server.BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = server.BackendServer.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void adsWaitForConsentThenStartUpBegins() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.adManager.requestAd("early", AdSlots.INTERSTITIAL, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("early unavailable PRIVACY_NOT_GRANTED"));
        assertFalse(activity.store.privacyGranted());

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.store.privacyGranted());
        SharedPreferences device = activity.getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE);
        for (int i = 0; i < 200 && !device.contains("client_token"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertFalse(device.getString("client_token", "").isEmpty());
        controller.pause().stop().destroy();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> "MainActivity".equals(item.tag) && message.equals(item.msg));
    }
}
