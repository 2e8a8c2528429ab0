package com.belvozo.yijing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity against the backend stand-in and waits for its main-thread answers. */
final class BackendTestSupport {
    private BackendTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device preferences that ApiClient and AdManager share (device id, token, channel). */
    static android.content.SharedPreferences devicePreferences() {
        return context().getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE);
    }

    /** A device of its own for each test, with privacy consent given, so the start runs at once. */
    static ActivityController<MainActivity> launch() {
        if (!devicePreferences().contains("device_id")) {
            devicePreferences().edit().putString("device_id", "test-" + UUID.randomUUID()).commit();
        }
        new AppStore(context()).setPrivacyGranted(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs main-looper work, simulated time following real time, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 1000 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static JSONObject await(Consumer<ApiClient.Callback> call) throws InterruptedException {
        JSONObject[] answer = new JSONObject[1];
        call.accept(result -> answer[0] = result);
        waitUntil(() -> answer[0] != null);
        assertNotNull("no answer within 10 s", answer[0]);
        return answer[0];
    }

    static String pageText(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collectText(((ViewGroup) view).getChildAt(index), text);
            }
        }
    }
}
