/*
 * Checks the two loaders built around AdTask. AdLoadManager.loadAll runs a list of tasks under one
 * timeout and hands back one LoadResult per task. SingleLoadManager.load runs one task under
 * VelmeraCore.singleTimeout and delivers a single result on the main thread. task builds an AdTask
 * from a thread mode and a body that drives the callback. Its error result is "error:" plus the
 * throwable's message, which is how throws and timeouts appear in the expected data. await steps
 * the main looper so MAIN tasks and main-thread deliveries run.
 */
package com.velmera.core.loader.processor;

import static com.velmera.VelmeraTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.velmera.common.utils.ThreadUtils;
import com.velmera.core.VelmeraCore;
import com.velmera.media.VelmeraAdapterError;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadManagersTest {
    private static AdTask<String> task(AdTask.ThreadMode mode, Consumer<AdTask.TaskCallback<String>> body) {
        return new AdTask<String>() {
            @Override public ThreadMode getThreadMode() { return mode; }
            @Override public void load(TaskCallback<String> callback) { body.accept(callback); }
            @Override public String buildErrorResult(Throwable throwable) { return "error:" + throwable.getMessage(); }
        };
    }

    @Test
    public void loadAllKeepsTheFirstOutcomePerTaskAndTimesOutTheRest() throws Exception {
        AtomicReference<List<LoadResult<String>>> results = new AtomicReference<>();
        // The four tasks cover success then a late error, error then a late success, a throw, and
        // silence. 300 is the timeout in milliseconds, as the expected "timeOut 300ms" shows.
        AdLoadManager.create().loadAll(List.of(
                task(AdTask.ThreadMode.ASYNC, cb -> {
                    cb.onSuccess("a");
                    cb.onError("a-late", VelmeraAdapterError.NO_FILL);
                }),
                task(AdTask.ThreadMode.MAIN, cb -> {
                    cb.onError("b", VelmeraAdapterError.NO_FILL);
                    cb.onSuccess("b-late");
                }),
                task(AdTask.ThreadMode.ASYNC, cb -> {
                    throw new IllegalStateException("boom");
                }),
                task(AdTask.ThreadMode.ASYNC, cb -> { })), 300, results::set);
        await(() -> results.get() != null, 5000);
        Map<String, String> outcome = new TreeMap<>();
        for (LoadResult<String> result : results.get()) {
            // Keyed by data so the check does not depend on result order; a code is appended only
            // when an error is present.
            outcome.put(result.getData(), result.getStatus() + (result.getError() == null ? "" : " " + result.getError().getCode()));
        }
        assertEquals(4, results.get().size());
        // Late second calls leave no trace. The throw becomes an ERROR built through
        // buildErrorResult, and the silent task becomes a TIMEOUT with its own code.
        assertEquals("{a=SUCCESS, b=ERROR 204, error:boom=ERROR 1000, error:timeOut 300ms=TIMEOUT -5003}", outcome.toString());
    }

    @Test
    public void singleLoadDeliversOnceOnTheMainThreadOrTimesOut() throws Exception {
        long saved = VelmeraCore.singleTimeout;
        // The field is static and shared, so it is shortened for this test and restored in
        // finally.
        VelmeraCore.singleTimeout = 2000;
        try {
            List<String> delivered = new CopyOnWriteArrayList<>();
            SingleLoadManager.ResultCallback<String> record = result -> delivered.add(result.getStatus() + " "
                    + result.getData() + " " + (result.getError() == null ? "" : result.getError().getCode() + " ") + ThreadUtils.isMainThread());
            SingleLoadManager.load(task(AdTask.ThreadMode.ASYNC, cb -> {
                cb.onSuccess("first");
                cb.onError("second", VelmeraAdapterError.NO_FILL);
            }), record);
            // A MAIN task that never answers; its result comes from the 2000 ms timeout, shown as
            // timeOut2s.
            SingleLoadManager.load(task(AdTask.ThreadMode.MAIN, cb -> { }), record);
            await(() -> delivered.size() == 2, 5000);
            // The first load's own timer fires later too, and is dropped.
            await(() -> false, 400);
            // Exactly two deliveries in order, both on the main thread: the ASYNC success, then
            // the silent task's timeout.
            assertEquals(List.of("SUCCESS first true", "TIMEOUT error:timeOut2s -5003 true"), delivered);
        } finally {
            VelmeraCore.singleTimeout = saved;
        }
    }
}
