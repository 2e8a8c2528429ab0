/*
 * Runs a single AdTask under a timeout and hands its outcome to a callback on the main thread.
 * Inside the task's runnable, a done flag is shared by a timeout runnable posted to the main
 * handler, the two callbacks and the catch block. Whichever sets the flag first produces the only
 * result, and a callback or exception that wins also removes the pending timeout from the main
 * handler.
 */
package com.velmera.core.loader.processor;

import com.velmera.common.utils.ThreadUtils;
import com.velmera.core.VelmeraCore;
import com.velmera.media.VelmeraAdapterError;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one task under VelmeraCore.singleTimeout and delivers exactly one result on the main thread.
 */
public class SingleLoadManager {

    /**
     * Always posts to the main thread, even when already there, so the listener runs after the
     * current main-thread work.
     */
    private static <T> void dispatch(LoadResult<T> result, ResultCallback<T> listener) {
        ThreadUtils.runOnMainThread("AdSingleTaskManager Callback", () -> {
            listener.onResult(result);
        });
    }

    public static <T> void load(AdTask<T> task, ResultCallback<T> listener) {
        // 任务执行体，按任务要求的线程运行
        Runnable runnable = () -> {
            // A new flag per load call, so several loads running at once do not affect each other.
            AtomicBoolean done = new AtomicBoolean(false);

            Runnable timeoutRunnable = () -> {
                if (done.compareAndSet(false, true)) {
                    dispatch(new LoadResult<>(
                                    LoadResult.Status.TIMEOUT,
                                    task.buildErrorResult(new TimeoutException("timeOut" + (VelmeraCore.singleTimeout / 1000) + "s")),
                                    VelmeraAdapterError.LOAD_TIMEOUT)
                            , listener);
                }
            };

            // The timer starts when the runnable runs, not when load is called, so time spent
            // queued in the pool or main queue is not counted.
            ThreadUtils.runOnMainThreadDelayed(
                    "AdSingleTaskManager Timeout",
                    timeoutRunnable,
                    VelmeraCore.singleTimeout
            );

            try {
                // ===== 执行单任务 =====
                task.load(new AdTask.TaskCallback<T>() {
                    @Override
                    public void onError(T data, VelmeraAdapterError error) {
                        // Fails once the timeout or an earlier report has set the flag, so a late
                        // callback produces nothing.
                        if (done.compareAndSet(false, true)) {
                            // 成功/失败回调 → 移除超时
                            ThreadUtils.getMainHandler().removeCallbacks(timeoutRunnable);
                            dispatch(new LoadResult<>(
                                    LoadResult.Status.ERROR,
                                    data,
                                    error), listener);
                        }
                    }

                    @Override
                    public void onSuccess(T data) {
                        if (done.compareAndSet(false, true)) {
                            // 成功/失败回调 → 移除超时
                            ThreadUtils.getMainHandler().removeCallbacks(timeoutRunnable);
                            dispatch(new LoadResult<>(
                                    LoadResult.Status.SUCCESS,
                                    data
                                    , null), listener);
                        }
                    }
                });
            } catch (Throwable e) {
                // An exception thrown after the task already reported is ignored, because the flag
                // is already set.
                if (done.compareAndSet(false, true)) {
                    // 成功/失败回调 → 移除超时
                    ThreadUtils.getMainHandler().removeCallbacks(timeoutRunnable);
                    dispatch(new LoadResult<>(
                                    LoadResult.Status.ERROR,
                                    task.buildErrorResult(e),
                                    new VelmeraAdapterError(1000, e)),
                            listener);
                }
            }
        };

        // As in AdLoadManager, every mode other than MAIN, including null, runs on the CPU
        // background pool.
        if (task.getThreadMode() == AdTask.ThreadMode.MAIN)
            ThreadUtils.runOnMainThread("AdLoadTaskManager Run", runnable);
        else
            ThreadUtils.cpuBackgroundPool().execute(runnable);
    }


    public interface ResultCallback<T> {
        void onResult(LoadResult<T> result);
    }
}
