/*
 * Helpers for Velmera SDK tests. useData rewrites one section of the ad data through TestSupport,
 * and unit reaches into a position's platform list. initialize starts the SDK and waits for its
 * callback. recorder builds a listener that logs every call, and await steps the main looper while
 * background threads answer. await is what lets SDK callbacks posted to the main thread arrive
 * during a test.
 */
package com.velmera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraSdk;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.TestSupport;

/** Test support: ad data variants, SDK init, recording listeners and waiting on the main looper. */
public final class VelmeraTestSupport {
    private VelmeraTestSupport() {
    }

    public interface Edit {
        /**
         * Declared to throw, so JSONObject failures inside an edit reach the test instead of
         * needing local handling.
         */
        void apply(JSONObject section) throws Exception;
    }

    /** Keeps the main looper going (simulated time) while real background threads work. */
    public static void await(BooleanSupplier done, long realMillis) throws InterruptedException {
        // Steps the main looper in 50 ms simulated steps with a 5 ms real pause each, bounded by
        // realMillis.
        TestSupport.runFor(done, realMillis, 50, 5);
        // A final idle runs anything the last step posted, whether done became true or time ran
        // out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the ad data at a copy of the file with one section changed by edit. */
    public static void useData(String section, Edit edit) throws Exception {
        JSONObject root = TestSupport.adData();
        // The section is changed in place, so root carries the edit into useAdData.
        edit.apply(root.getJSONObject(section));
        TestSupport.useAdData(root);
    }

    public static JSONObject unit(JSONObject velmera, String position, int index) throws Exception {
        // Follows positions, then the named position, then its platforms array at index; a missing
        // key or index throws JSONException.
        return velmera.getJSONObject("positions").getJSONObject(position).getJSONArray("platforms").getJSONObject(index);
    }

    /** Initialises the SDK with app id vm_app_1 and returns its answer (null while none). */
    public static Boolean initialize() throws InterruptedException {
        // An AtomicReference carries the answer across threads. It is still null if no answer came
        // within 5 s, and that null is what initialize returns.
        AtomicReference<Boolean> answer = new AtomicReference<>();
        VelmeraSdk.getInstance(RuntimeEnvironment.getApplication())
                .initialize(VelmeraInitConfig.builder("vm_app_1").build(), (success, error) -> answer.set(success));
        await(() -> answer.get() != null, 5000);
        return answer.get();
    }

    /** A listener of the given interface that records each call as "method arg0 arg1...". */
    public static <T> T recorder(Class<T> type, List<String> calls) {
        // Arguments are appended through their string form, and a call with none records only the
        // method name. The handler always answers null, which fits listeners whose methods return
        // void. Callers pass a thread-safe list because calls may come from other threads.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg);
            }
            calls.add(call.toString());
            return null;
        }));
    }
}
