/*
 * Builds real ThreadPoolExecutors in chosen states and checks which limits ThreadHealthChecker
 * reports for a snapshot of them. pool first runs finished empty tasks to completion, then submits
 * tasks that block on the shared release latch; the first five fill every thread and the rest wait
 * in the queue. issues sorts the reported details into a TreeMap so the string compared is stable.
 * The countDown in finally frees every blocked task.
 */
package com.velmera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadHealthCheckerTest {
    /**
     * One latch holds every blocking task in the test, across all pools it builds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** A pool of 5 threads that finished some tasks, then has some blocked on the latch and some queued. */
    private ThreadPoolExecutor pool(int finished, int blocked, int queued) throws Exception {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        for (int i = 0; i < finished; i++) {
            pool.execute(() -> { });
        }
        // Waiting until the empty tasks are counted as completed keeps them out of the active
        // count read later.
        while (pool.getCompletedTaskCount() < finished) {
            Thread.sleep(5);
        }
        // Only the blocked tasks are awaited. This assumes blocked is at most 5 and that queued is
        // non-zero only when blocked is 5; otherwise queued tasks would start running too.
        CountDownLatch started = new CountDownLatch(blocked);
        for (int i = 0; i < blocked + queued; i++) {
            pool.execute(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // Up to 5 s for every blocked task to hold a thread before the snapshot is taken.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        return pool;
    }

    private static String issues(ThreadPoolExecutor pool) {
        return new TreeMap<>(new ThreadHealthChecker().check(new ThreadUtils.PoolSnapshot("test", pool)).getDetails()).toString();
    }

    @Test
    public void limitsAreStrictAndEveryBreachIsListed() throws Exception {
        try {
            // An idle pool with no tasks breaches nothing, not even the completion ratio.
            assertEquals("{}", issues(pool(0, 0, 0)));
            // 4 of 5 active is 80.0%, exactly the limit, and 10 of 14 tasks done is 71.4%: both pass.
            assertEquals("{}", issues(pool(10, 4, 0)));
            // 5 of 5 active, 90 waiting against the fixed capacity of 100, none of 95 tasks done.
            assertEquals("{activeThreadRatio=100.0, queueUsageRatio=90.0, taskCompletionRatio=0.0}", issues(pool(0, 5, 90)));
        } finally {
            release.countDown();
        }
    }
}
