/*
 * Runs a batch of AdTasks at once and reports every outcome in one listener call. Each task runs
 * on the main thread or a CPU background pool. Its first success, error or thrown exception is
 * added to a shared synchronized list and counts down a latch. A timeout job waits on the latch
 * until the deadline, then adds a TIMEOUT result for each task still unfinished, so the latch
 * reaches zero. A waiter on the IO pool blocks on the latch and then calls the listener once, with
 * results in completion order rather than task order.
 */
package com.velmera.core.loader.processor;

import android.os.SystemClock;

import com.velmera.common.utils.ThreadUtils;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.Logger;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.VelmeraReportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdLoadManager {
    /**
     * Sum of task counts from loadAll calls on this instance whose listener has not yet returned;
     * it is only read for logging.
     */
    private final AtomicInteger runningCount = new AtomicInteger(0);
    private String tag;
    private AdLoadManager() {

    }

    public static AdLoadManager create() {
        return new AdLoadManager();
    }

    public void release() {
    }

    /**
     * The deadline is measured from this call on the elapsedRealtime clock. A null or empty task
     * list gets an empty list at once, on the calling thread.
     */
    public <T> void loadAll(List<? extends AdTask<T>> tasks, long timeoutMillis, LoadListener<T> listener) {
        tag = "ADLoadTask";
        Logger.iInner(tag, "start load ad");
        if (tasks == null || tasks.isEmpty()) {
            listener.onLoaded(Collections.emptyList());
            return;
        }

        runningCount.addAndGet(tasks.size());

        // 线程安全的结果列表
        List<LoadResult<T>> results = Collections.synchronizedList(new ArrayList<>());

        // 倒计数器（等待所有任务结束）
        CountDownLatch countDownLatch = new CountDownLatch(tasks.size());

        // 任务级完成标志，防止重复回调
        List<AtomicBoolean> done = new ArrayList<>(Collections.nCopies(tasks.size(), null));

        // 整体超时标记
        AtomicBoolean globalTimeout = new AtomicBoolean(false);

        // 整体超时绝对时间
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;

        // ===== 启动所有任务 =====
        for (int i = 0; i < tasks.size(); i++) {
            final int index = i;
            AdTask<T> task = tasks.get(i);
            AtomicBoolean taskDone = new AtomicBoolean(false);
            // Stored by index so the timeout job can find the flag. The callbacks, the catch block
            // and the timeout job share it, and whichever compareAndSet succeeds first decides the
            // task's single result.
            done.set(i, taskDone);
            Runnable runnable = () -> {
                try {
                    task.load(new AdTask.TaskCallback<T>() {
                        @Override
                        public void onSuccess(T data) {
                            // Repeated or late callbacks fail the compareAndSet and are dropped,
                            // so each task counts the latch down exactly once and adds exactly one
                            // result.
                            if (taskDone.compareAndSet(false, true)) {
                                Logger.iInner(tag, index + " load success");
                                results.add(new LoadResult<>(LoadResult.Status.SUCCESS, data, null));
                                countDownLatch.countDown();
                            }
                        }

                        @Override
                        public void onError(T data, VelmeraAdapterError error) {
                            if (taskDone.compareAndSet(false, true)) {
                                results.add(new LoadResult<>(LoadResult.Status.ERROR, data, error));
                                countDownLatch.countDown();
                            }
                        }
                    });
                } catch (Throwable throwable) {
                    // If load throws after it already reported, the flag is set and the exception
                    // is ignored.
                    if (taskDone.compareAndSet(false, true)) {
                        results.add(new LoadResult<>(LoadResult.Status.ERROR, task.buildErrorResult(throwable),
                                new VelmeraAdapterError(1000, throwable)));
                        countDownLatch.countDown();
                    }
                }
            };
            // Every mode other than MAIN, including null, runs on the background pool.
            if (task.getThreadMode() == AdTask.ThreadMode.MAIN)
                ThreadUtils.runOnMainThread("AdLoadTaskManager", runnable);
            else
                ThreadUtils.cpuBackgroundPool().execute(runnable);
        }

        // ===== 超时线程（独立） =====
        ThreadUtils.getAdTimeoutPool().execute(() -> {
            try {
                // For example, with a 5000 ms timeout and 20 ms spent starting tasks, the job
                // waits 4980 ms. If the deadline has already passed, it skips waiting and fills in
                // timeouts.
                long waitMs = deadline - SystemClock.elapsedRealtime();
                if (waitMs > 0) {
                    boolean completed = countDownLatch.await(waitMs, TimeUnit.MILLISECONDS);
                    if (completed) {
                        // 全部完成，不需要处理
                        globalTimeout.compareAndSet(false, true);
                        return;
                    }
                }
            } catch (InterruptedException ignored) {
            }

            // 超时，统一补齐未完成任务
            if (globalTimeout.compareAndSet(false, true)) {
                // For example, with three tasks where only task 1 finished, tasks 0 and 2 each get
                // a TIMEOUT result, which brings the latch to zero.
                for (int i = 0; i < tasks.size(); i++) {
                    AdTask<T> task = tasks.get(i);
                    AtomicBoolean taskDone = done.get(i);
                    if (taskDone.compareAndSet(false, true)) {
                        // TIMEOUT entries carry data from buildErrorResult and the shared
                        // LOAD_TIMEOUT error.
                        results.add(new LoadResult<>(LoadResult.Status.TIMEOUT,
                                task.buildErrorResult(new TimeoutException("timeOut " + timeoutMillis + "ms")),
                                VelmeraAdapterError.LOAD_TIMEOUT));
                        countDownLatch.countDown();
                    }
                }
            }
        });

        // ===== 等待所有任务完成 =====
        ThreadUtils.ioWorkPool().execute(() -> {
            Logger.iInner(tag, "run all start: " + runningCount);
            try {
                // Waits without a limit; the timeout job is what guarantees release once the
                // deadline passes.
                countDownLatch.await();
            } catch (InterruptedException ignored) {
            }

            // 所有结果收敛完成
            globalTimeout.compareAndSet(false, true);

            // 对外唯一回调
            try {
                // Every add is guarded by a task flag, and all flags are set by now, so the list
                // no longer changes while the listener reads it.
                listener.onLoaded(results);
            } catch (Throwable e) {
                VelmeraSdkConfiguration.Instance.logger.eLog("AdLoadTaskManager", e.getMessage());
                VelmeraReportUtils.adError(new VelmeraAdapterError(2015, e.getMessage()), e);
            }
            // A throwing listener is logged and reported with code 2015 rather than propagated, so
            // this decrement still runs.
            runningCount.addAndGet(-tasks.size());
        });
    }

    public interface LoadListener<T> {
        void onLoaded(List<LoadResult<T>> results);
    }
}
