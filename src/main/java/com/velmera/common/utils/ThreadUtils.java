/*
 * Hands out shared executors keyed by pool type and thread priority, building each
 * MonitoredThreadPool on first request and reusing it afterwards. Negative keys select the io, cpu
 * and single pools, while a positive key is itself the thread count of a fixed pool, so callers
 * whose configured sizes coincide share one pool. Sizes come from static fields that configure may
 * overwrite, and they are read only when a pool is built. When monitoring is enabled, checkPools
 * re-posts itself on the main thread, snapshots each monitored pool, runs ThreadHealthChecker on
 * it and reports unhealthy ones.
 */
package com.velmera.common.utils;

import android.os.Handler;
import android.os.Looper;

import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.Logger;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.VelmeraReportUtils;
import com.velmera.utils.VelmeraUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ThreadUtils {
    private static final String tag = "ThreadUtils";
    /**
     * These type keys are negative so they cannot collide with the positive fixed-size keys, which
     * createPool treats as thread counts.
     */
    private static final byte singlePoolType = -1;
    private static final byte cpuPoolType = -8;
    private static final byte ioPoolType = -4;

    public static final int cpuCount = Runtime.getRuntime( ).availableProcessors( );

    /**
     * Defaults scale with the core count; for example 4 cores give io 9 core and 17 max threads,
     * and cpu 5 for both.
     */
    private static int ioCoreSize = Math.max( 8 ,(cpuCount * 2 + 1) );
    private static int ioMaxSize = Math.max( 16 ,(cpuCount * 4 + 1) );
    private static int cpuCoreSize = Math.max( 4 ,(cpuCount + 1) );
    private static int cpuMaxSize = Math.max( 4, (cpuCount + 1) );
    private static int fixedReportSize = 4;
    private static int fixedVideoCacheSize = 2;
    private static int fixedAdTimeoutSize = 8;
    private static int monitorInterval = 0;//ms

    private static final Handler mainHandler = new Handler( Looper.getMainLooper( ) );

    /** 全局唯一的线程池集合 ：避免重复创建,按 类型 - 优先级 存储线程池 */
    private static final Map<Integer ,Map<Integer ,ExecutorService>> pools = new HashMap<>( );

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 统一获取广告超时线程池 固定，复用同一个线程池（类型为8，优先级5）
     */
    public static ExecutorService getAdTimeoutPool() {
        // Priority 5 matches Thread.NORM_PRIORITY. Because the key is the configured size,
        // videoCachePool returns this same pool if both sizes are equal, while reportPool stays
        // separate through its priority 4.
        return getPool( fixedAdTimeoutSize );
    }

    /**
     * 仅通过线程池类型获取线程池（优先级默认5，中等优先级）
     */
    private static ExecutorService getPool(int threadPoolType) {
        return getOrCreatePool( threadPoolType ,5 );
    }

    /**
     * 通用创建/获取线程池（类型唯一，仅创建一次）
     */
    private static ExecutorService getOrCreatePool(int threadPoolType ,int priority) {
        // The lookup and the insert both run under the lock, so two threads asking for the same
        // type and priority never build two pools.
        synchronized (pools) {

            //获取指定类型线程池集合
            Map<Integer ,ExecutorService> poolMap = pools.get( threadPoolType );
            // A new inner map is filled before it is published in pools, so no reader sees it
            // empty.
            if (poolMap == null) {
                /** 情况1：该类型线程池集合不存在，直接创建全新集合 */
                poolMap = new ConcurrentHashMap<>( );
                ExecutorService pool = MonitoredThreadPool.createPool( threadPoolType ,priority );
                poolMap.put( priority ,pool );

                //缓存该类型线程池集合
                pools.put( threadPoolType ,poolMap );

                return pool;
            } else {
                /** 情况2：该类型线程池集合已存在，仅存入创建新(指定)优先级线程池 */
                ExecutorService pool = poolMap.get( priority );
                // The same type requested at another priority gets a separate pool whose threads
                // carry that priority.
                if (pool == null) {
                    /** 集合中存在线程池子集合，无该优先级，新增 */
                    pool = MonitoredThreadPool.createPool( threadPoolType ,priority );
                    poolMap.put( priority ,pool );
                }
                return pool;
            }
        }
    }

    /**
     * 检查线程池
     */
    public static void checkPools()
    {
        // Monitoring starts only if some pool exists and an interval is set. If no pool exists
        // yet, nothing is scheduled and a later call is needed.
        if (!pools.isEmpty() && monitorInterval!=0)
        {
            runOnMainThreadDelayed("ThreadUtils Checker", new Runnable( ) {
                @Override
                public void run() {
                    // Runs on the main thread, over a copy taken under the lock that guards pool
                    // creation on other threads.
                    final Map<Integer ,Map<Integer ,ExecutorService>> snapshot;
                    synchronized (pools) {
                        // Only the outer map is copied. Pools added to an existing inner map while
                        // this loop runs may or may not be visited, since ConcurrentHashMap
                        // iteration is weakly consistent.
                        snapshot = new HashMap<>( pools );
                    }
                    for (Map.Entry<Integer ,Map<Integer ,ExecutorService>> entry : snapshot.entrySet( )) {
                        Integer poolType = entry.getKey( );
                        Map<Integer ,ExecutorService> poolMap = entry.getValue( );
                        for (Map.Entry<Integer ,ExecutorService> innerEntry : poolMap.entrySet( )) {
                            Integer priority = innerEntry.getKey( );
                            ExecutorService service = innerEntry.getValue( );
                            if (service instanceof MonitoredThreadPool)
                            {
                                MonitoredThreadPool monitoredPool = (MonitoredThreadPool) service;

                                String poolName=monitoredPool.getName();

                                PoolSnapshot poolSnapshot = new PoolSnapshot(poolName, monitoredPool);
                                ThreadHealthChecker.HealthReport healthReport=new ThreadHealthChecker().check(poolSnapshot);

                                //线程池是否健康-不健康时上报
                                Logger.dInner( tag, monitoredPool.describe( ) );
                                // The details of a failing report, keyed by the breached metric,
                                // are what gets sent with the thread-pool error report.
                                if (healthReport.hasIssues())
                                {
                                    VelmeraReportUtils.adThreadError(VelmeraAdapterError.AD_THREAD_POOL_ERROR,healthReport.getDetails());
                                    Logger.dInner(tag,String.format("线程池状态异常: %s (活跃度%.1f%%, 队列使用率%.1f%%)",poolName,poolSnapshot.getActiveRatio(),poolSnapshot.getQueueRatio()));
                                }
                            }
                        }
                    }
                    // This call re-arms the check, so it repeats every monitorInterval
                    // milliseconds. Setting the interval to 0 through configure stops the next
                    // round.
                    checkPools();
                }
            }, monitorInterval );
        }
    }

    /**
     * The task runs inline when already on the main thread and is otherwise posted to the main
     * looper. In both paths an Exception is logged and reported with code -6200 instead of
     * propagating, while an Error still propagates.
     */
    public static void runOnMainThread(String tag, Runnable runnable) {
        if (isMainThread( )) {
            try {
                runnable.run( );
            } catch (Exception e) {
                VelmeraSdkConfiguration.Instance.logger.eLog( ThreadUtils.tag ,tag ,e );
                VelmeraReportUtils.adError( new VelmeraAdapterError(-6200,tag),e );
            }
        } else {
            mainHandler.post( () -> {
                try {
                    runnable.run( );
                } catch (Exception e) {
                    VelmeraSdkConfiguration.Instance.logger.eLog( ThreadUtils.tag ,tag ,e );
                    VelmeraReportUtils.adError( new VelmeraAdapterError(-6200,tag),e );
                }
            } );
        }
    }

    /**
     * This always posts, even from the main thread, so the task runs no sooner than delay
     * milliseconds later; failures are reported with code 2015.
     */
    public static void runOnMainThreadDelayed(String tag, Runnable runnable, long delay) {
        mainHandler.postDelayed( () -> {
            try {
                runnable.run( );
            } catch (Exception e) {
                VelmeraSdkConfiguration.Instance.logger.eLog( ThreadUtils.tag ,tag ,e );
                VelmeraReportUtils.adError( new VelmeraAdapterError(2015,tag),e );
            }
        } ,delay );
    }

    /**
     * A null or empty map changes nothing. For each size key, a value that safeToInt makes
     * positive is used, and anything else, including a missing key, restores the default. Pools
     * already built keep their sizes. Because fixed pools are keyed by size, changing a fixed size
     * makes later calls get a different pool.
     */
    public static void configure(Map<String ,Object> config) {
        try {
            if (null != config && !config.isEmpty( )) {
                ioCoreSize = VelmeraUtils.safeToInt( config.get( "thread_io" ) ) > 0 ? VelmeraUtils.safeToInt( config.get( "thread_io" ) ) : Math.max( 8 ,cpuCount * 2 + 1 );
                ioMaxSize = VelmeraUtils.safeToInt( config.get( "thread_io_max" ) ) > 0 ? VelmeraUtils.safeToInt( config.get( "thread_io_max" ) ) : Math.max( 16 ,cpuCount * 4 + 1 );
                cpuCoreSize = VelmeraUtils.safeToInt( config.get( "thread_cpu" ) ) > 0 ? VelmeraUtils.safeToInt( config.get( "thread_cpu" ) ) : Math.max( 4 ,cpuCount + 1 );
                cpuMaxSize = VelmeraUtils.safeToInt( config.get( "thread_cpu_max" ) ) > 0 ? VelmeraUtils.safeToInt( config.get( "thread_cpu_max" ) ) : Math.max( 4 ,cpuCount + 1 );
                fixedReportSize = VelmeraUtils.safeToInt( config.get( "thread_fix_report" ) ) > 0 ? VelmeraUtils.safeToInt( config.get( "thread_fix_report" ) ) : 4;
                fixedVideoCacheSize = VelmeraUtils.safeToInt( config.get( "thread_fix_video_cache" ) ) > 0 ? VelmeraUtils.safeToInt( config.get( "thread_fix_video_cache" ) ) : 2;
                fixedAdTimeoutSize = VelmeraUtils.safeToInt( config.get( "thread_fix_ad_timeout" ) ) > 0 ? VelmeraUtils.safeToInt( config.get( "thread_fix_ad_timeout" ) ) : 8;

                // Only the key's presence decides. Its value is used without a positive check, and
                // a missing key turns monitoring off. Checks begin only when checkPools is called
                // afterwards.
                if (config.containsKey( "thread_monitor" )) {
                    monitorInterval = VelmeraUtils.safeToInt( config.get( "thread_monitor" ) );
                } else {
                    monitorInterval = 0; //默认不检查
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper( ) == Looper.getMainLooper( );
    }

    /**
     * Several accessors share pools: every cpu-named method returns the one cpu pool, and every
     * io-named method returns the one io pool, each at priority 5.
     */
    public static ExecutorService cpuPool() {
        return getPool(cpuPoolType);
    }

    public static ExecutorService ioPool() {
        return getPool(ioPoolType);
    }

    public static ExecutorService singlePool() {
        return getPool( singlePoolType );
    }

    /**
     * This returns the same one-thread pool as singlePool, so tasks from both run one at a time in
     * submission order.
     */
    public static ExecutorService serialPool() {
        return getPool( singlePoolType );
    }

    public static ExecutorService videoCachePool() {
        return getPool(fixedVideoCacheSize);
    }

    public static ExecutorService ioTaskPool() {
        return getPool(ioPoolType);
    }

    /**
     * Priority 4 runs report threads one step below normal and gives this pool its own slot even
     * if another fixed pool has the same size.
     */
    public static ExecutorService reportPool() {
        return getOrCreatePool(fixedReportSize,4);
    }

    public static ExecutorService cpuWorkPool() {
        return getPool(cpuPoolType);
    }

    public static ExecutorService ioWorkPool() {
        return getPool(ioPoolType);
    }

    public static ExecutorService cpuBackgroundPool() {
        return getPool(cpuPoolType);
    }

    public static ExecutorService cpuScheduledPool() {
        return getPool(cpuPoolType);
    }

    public static ExecutorService ioBackgroundPool() {
        return getPool(ioPoolType);
    }

    /**
     * Once its TaskQueue reports full, the executor adds non-core threads up to the maximum before
     * queueing further.
     */
    public static final class MonitoredThreadPool extends ThreadPoolExecutor {

        /**
         * Raised by execute for each command submitted while the pool is not shut down. It is
         * lowered only when submission throws something other than a rejection.
         */
        private final AtomicInteger inFlight = new AtomicInteger();
        private final TaskQueue taskQueue;
        private final String name;

        public MonitoredThreadPool(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                   TimeUnit unit, TaskQueue workQueue, ThreadFactory threadFactory) {
            super( corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory );
            // The queue is linked back to its pool only after super has stored it; until then
            // offer sees a null pool and always enqueues.
            workQueue.pool = this;
            this.name = name;
            taskQueue = workQueue;
        }

        private int getInFlight() {
            return inFlight.get( );
        }

        /**
         * 按类型创建线程池，指定线程优先级
         */
        private static ExecutorService createPool(int threadPoolType ,int priority) {

            String threadPoolName;

            // The type decides sizes and queue. io keeps idle extra threads for 30 seconds and
            // queues 500 tasks before growing. cpu uses a zero-capacity TaskQueue, so it adds
            // threads up to its maximum before queueing. single and fixed pools use an unbounded
            // queue with core equal to max.
            switch (threadPoolType) {
                case ioPoolType:
                    threadPoolName = "io";
                    return new MonitoredThreadPool(threadPoolName,ThreadUtils.ioCoreSize ,ThreadUtils.ioMaxSize ,30L ,TimeUnit.SECONDS ,new TaskQueue( 500 ) ,new LimoThreadFactory(threadPoolName ,priority ));

                case cpuPoolType:
                    threadPoolName = "cpu";
                    return new MonitoredThreadPool(threadPoolName,ThreadUtils.cpuCoreSize ,ThreadUtils.cpuMaxSize , 0L ,TimeUnit.SECONDS, new TaskQueue( true ) ,new LimoThreadFactory(threadPoolName ,priority ));

                case singlePoolType:
                    threadPoolName = "single";
                    return new MonitoredThreadPool(threadPoolName,1 ,1 , 0L ,TimeUnit.MILLISECONDS ,new TaskQueue( ) ,new LimoThreadFactory(threadPoolName ,priority ));

                default:
                    threadPoolName = "fixed("+threadPoolType+")";
                    // A positive key is the thread count: key 8 yields fixed(8) with 8 core and 8
                    // max threads. A zero or negative key here would make the ThreadPoolExecutor
                    // constructor throw.
                    return new MonitoredThreadPool(threadPoolName,threadPoolType ,threadPoolType , 0L ,TimeUnit.MILLISECONDS ,new TaskQueue( ) ,new LimoThreadFactory(threadPoolName ,priority ));
            }
        }


        /**
         * One-line state dump for the debug log. The value labelled keepAlive is getPoolSize, the
         * current thread count.
         */
        public String describe() {

            StringBuilder sb = new StringBuilder( );
            sb.append(name).append( ": " );
            sb.append( "core(" ).append(getCorePoolSize( )).append(");");
            sb.append( "max(" ).append(getMaximumPoolSize( )).append(");");
            sb.append( "run(" ).append(getActiveCount( )).append( ");" );
            sb.append( " wait(" ).append(getQueue( ).size( )).append(");");
            sb.append( "completed(" ).append(getCompletedTaskCount( )).append(");");
            sb.append( "keepAlive(" ).append(getPoolSize( )).append(");");
            sb.append( "currentNotCompleted(" ).append(getInFlight( )).append(");" );

            return sb.toString( );
        }

        public String getName() {
            return this.name;
        }

        @Override
        public void execute(Runnable command) {
            // A command submitted after shutdown is dropped without an exception and is not
            // counted.
            if (!isShutdown( )) {
                inFlight.incrementAndGet( );
                try {
                    super.execute( command );
                } catch (RejectedExecutionException ex) {
                    VelmeraSdkConfiguration.Instance.logger.eLog( ThreadUtils.tag ,"This will not happen!" );
                    taskQueue.offer( command );
                } catch (Throwable th) {
                    // Any other failure means the task was not taken, so the count is rolled back.
                    inFlight.decrementAndGet( );
                }
            }
        }
    }

    /**
     * TaskQueue
     */
    public static class TaskQueue extends LinkedBlockingQueue<Runnable> {
        /**
         * Set once by the owning pool's constructor. It is volatile because offer reads it on
         * submitting threads.
         */
        private volatile MonitoredThreadPool pool;
        private int capacity;//容量

        public TaskQueue() {
            capacity = Integer.MAX_VALUE;
        }

        public TaskQueue(int capacity) {
            this.capacity = capacity;
        }

        /**
         * true gives capacity 0, so each task first tries to start a new thread; false is the same
         * as the unbounded constructor.
         */
        public TaskQueue(boolean nonCore) {
            capacity = Integer.MAX_VALUE;
            if (nonCore) {
                capacity = 0;
            }
        }

        /**
         * 队列达到容量且线程池还能扩容时拒绝入队，促使线程池新建线程
         */
        @Override
        public boolean offer(Runnable runnable) {
            // Below capacity the task is enqueued normally; for io with capacity 500, the first
            // 500 waiting tasks queue behind the core threads.
            if (capacity > size( )) {
                return super.offer( runnable );
            } else {
                // At capacity the task is still enqueued when the pool is unknown or already at
                // its maximum, so the queue can grow past capacity instead of causing a rejection.
                // Otherwise returning false makes ThreadPoolExecutor start a non-core thread. With
                // capacity 0 (cpu), every offer made below the maximum takes this branch.
                if (pool == null || (pool.getPoolSize( ) >= pool.getMaximumPoolSize( ))) {
                    return super.offer( runnable );
                }
                return false;
            }
        }
    }

    /**
     * 自定义线程工厂：为每个线程池生成唯一标识的线程，便于日志追踪和监控
     * 特性：
     * 1. 线程名称格式：limo-{任务类型}-pool-thread{线程序号}
     * 2. 支持守护线程配置
     * 3. 设置线程优先级和未捕获异常处理
     */
    public static final class LimoThreadFactory extends AtomicLong implements ThreadFactory {

        private static final long serialVersionUID = -9209200509960368598L;
        // 线程池计数器
        private static final AtomicInteger poolCounter = new AtomicInteger(1);
        // 线程名称前缀（格式：limo-{任务类型}-pool-thread）
        private final String threadNamePrefix;
        // 线程优先级（建议范围：Thread.MIN_PRIORITY ~ Thread.MAX_PRIORITY）
        private final int priority;
        // 是否为守护线程（IO密集型线程池建议设为true，CPU密集型建议false）
        private final boolean daemon;

        /**
         * 构造方法：非守护线程
         *
         * @param taskType 任务标识（用于区分不同线程池，如"io"、"cpu"、"single"）
         * @param priority 线程优先级
         */
        public LimoThreadFactory(String taskType ,int priority) {
            this( taskType ,priority ,false );
        }

        /**
         * 全参构造方法：自定义优先级和守护线程标志
         *
         * @param taskType 任务标识
         * @param priority 线程优先级
         * @param daemon   是否为守护线程
         */
        public LimoThreadFactory(String taskType ,int priority ,boolean daemon) {
            this.threadNamePrefix = "limo-" + taskType + "-pool-thread";
            // The priority is stored unchecked. A value outside Thread.MIN_PRIORITY to
            // Thread.MAX_PRIORITY makes setPriority throw IllegalArgumentException when a thread
            // is created.
            this.priority = priority;
            this.daemon = daemon;
        }

        /**
         * 创建线程（实现ThreadFactory接口核心方法）
         *
         * @param task 任务
         * @return 配置好的线程对象
         */
        @Override
        public Thread newThread(Runnable task) {

            // 创建线程：命名规则（前缀+递增序号）
            Thread thread = new Thread(task ,threadNamePrefix + getAndIncrement( )){
                // The runnable handed in by ThreadPoolExecutor is its worker loop. A task
                // exception escaping it ends this thread and is caught here, then logged and
                // reported instead of reaching the uncaught-exception handler; the executor
                // replaces lost workers as needed.
                @Override
                public void run() {
                    try {
                        super.run( );
                    } catch (Throwable e) {
                        Logger.eInner(threadNamePrefix,e.getMessage());
                        VelmeraReportUtils.adError(VelmeraAdapterError.AD_THREAD_ERROR,e);
                    }
                }
            };

            // 配置线程属性（守护线程标志）
            thread.setDaemon( daemon );

            // 设置未捕获异常处理器：避免线程静默失败，便于问题排查
            thread.setUncaughtExceptionHandler( (t ,e) -> {
                System.out.println( e.getMessage( ) );
            } );

            // 设置线程优先级
            thread.setPriority( priority );

            return thread;
        }
    }

    /** 线程状态快照 */
    public static class PoolSnapshot {
        private String poolName;
        /** 当前活跃线程数 */
        private int activeCount;
        /** 当前线程池大小 */
        private int poolSize;
        /** 最大允许线程数 */
        private int maxPoolSize;
        /** 任务队列大小 */
        private int queueSize;
        /** 历史总任务数 */
        private long taskCount;
        /** 历史完成任务数 */
        private long completedTaskCount;

        /** 活跃线程占比 * 100 */
        private double activeRatio;
        /** 队列使用率 * 100 */
        private double queueRatio;
        /** 任务完成率 * 100 */
        private double completionRatio;

        /**
         * Every figure is read once here, so figures from a running pool may come from slightly
         * different moments. If a read throws, the message goes to stderr and the remaining fields
         * keep their zero defaults.
         */
        public PoolSnapshot(String poolName, ThreadPoolExecutor executor) {
            try {
                this.poolName = poolName;

                // 1. 记录线程核心状态
                this.activeCount = executor.getActiveCount( );
                this.poolSize = executor.getPoolSize( );
                this.maxPoolSize = executor.getMaximumPoolSize( );

                // 2. 记录队列状态
                BlockingQueue<Runnable> queue = executor.getQueue( );
                this.queueSize = queue.size( );

                // 3. 记录任务执行统计
                this.taskCount = executor.getTaskCount( );
                // ThreadPoolExecutor documents both counts as approximate. With no tasks the
                // completion ratio is 100; 140 completed out of 200 gives exactly 70, which passes
                // the below-70 check.
                this.completedTaskCount = executor.getCompletedTaskCount( );

                // 4. 计算关键指标（避免除零错误） 活跃线程占比，反映线程利用率
                this.activeRatio = maxPoolSize > 0 ? (double) activeCount / maxPoolSize * 100 : 0;

                // 队列使用率，反映任务堆积情况
                this.queueRatio = computeQueueRatio(executor);

                // 任务完成率，反映任务执行效率
                this.completionRatio = taskCount > 0 ? 100 * ((double) completedTaskCount / taskCount) : 100;
            } catch (Exception e) {
                System.err.println( e.getMessage( ) );
            }
        }

        /**
         * The waiting count is divided by a capacity of 100 whatever the real queue holds, so 86
         * waiting tasks give 86 and exceed the 85 limit, and 250 give 250.
         */
        private double computeQueueRatio(ThreadPoolExecutor executor) {
            int queueCapacity = queueCapacity( executor.getQueue( ) );
            if (queueCapacity > 0) {
                return (double) queueSize / queueCapacity * 100;
            }
            return 0;
        }

        /** 获取队列容量（固定值） */
        private int queueCapacity(BlockingQueue<Runnable> queue) {
            return 100; // 固定按容量100计算
        }

        public double getActiveRatio() {
            return activeRatio;
        }

        public int getQueueSize() {
            return queueSize;
        }

        public String getName() {
            return poolName;
        }

        public double getQueueRatio() {
            return queueRatio;
        }

        public double getCompletionRatio() {
            return completionRatio;
        }
    }
}
