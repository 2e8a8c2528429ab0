/*
 * Gives backend tests a new BackendServer for each test, a way to launch MainActivity against it,
 * and a way to run the main looper until an ApiClient callback answers. Subclasses either call
 * launchApp, which fills controller and activity for endApp to tear down, or call the static
 * launch or launchAcceptingConsent, whose controllers they end themselves. Both launch paths share
 * the device preferences and AppStore's consent record, so what one launch leaves there shapes the
 * next.
 */
package com.belvozo.yijing;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;
import standin.TestSupport;

/**
 * Launches MainActivity against the backend stand-in and waits for its main-thread answers. As a
 * base class: the backend stand-in runs for each test, and after it the MainActivity that the
 * test launched is ended and the default ad data is back.
 */
public abstract class BackendTestSupport {
    protected BackendServer backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @After
    public void endApp() {
        // A test may already have destroyed the activity, and destroying it again is skipped.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Puts back the default ad data, so routing that a test changed does not carry into the
        // next one.
        TestSupport.resetAdData();
        backend.stop();
    }

    /** Launches MainActivity for this test as launch() does. */
    protected MainActivity launchApp() {
        controller = launch();
        activity = controller.get();
        return activity;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device preferences that ApiClient and AdManager share (device id, token, channel). */
    static SharedPreferences devicePreferences() {
        return context().getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE);
    }

    /** A device of its own for each test, with privacy consent given, so the start runs at once. */
    static ActivityController<MainActivity> launch() {
        // The id is only set when missing, so a second launch in the same test comes up as the
        // same device; ApiClientTest's first test relies on this.
        if (!devicePreferences().contains("device_id")) {
            devicePreferences().edit().putString("device_id", "test-" + UUID.randomUUID()).commit();
        }
        // Consent is recorded before the activity exists, so setup runs start-up straight away
        // instead of showing the dialog.
        new AppStore(context()).setPrivacyGranted(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches MainActivity and accepts its consent dialog as a user would. */
    public static ActivityController<MainActivity> launchAcceptingConsent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return controller;
    }

    /** Runs main-looper work, simulated time following real time, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 steps of 10 ms give the 10 s cap.
        TestSupport.runUntil(condition, 1000, 10, 10);
    }

    static JSONObject await(Consumer<ApiClient.Callback> call) throws InterruptedException {
        // A one-element array lets the callback lambda store the answer, and the wait ends on the
        // first answer seen.
        JSONObject[] answer = new JSONObject[1];
        call.accept(result -> answer[0] = result);
        waitUntil(() -> answer[0] != null);
        assertNotNull("no answer within 10 s", answer[0]);
        return answer[0];
    }

    static String pageText(MainActivity activity) {
        return TestSupport.text(activity.getWindow().getDecorView());
    }
}
