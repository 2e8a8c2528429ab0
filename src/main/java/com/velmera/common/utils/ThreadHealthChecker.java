/*
 * Checks one pool snapshot against four fixed limits: active-thread ratio above 80, queue-usage
 * ratio above 85, more than 500 waiting tasks, and completion ratio below 70. Each breach is
 * logged as an error and stored in a HealthReport under its own key with the measured value. A
 * report holding any entry counts as unhealthy.
 */
package com.velmera.common.utils;

import com.velmera.media.Logger;

import java.util.HashMap;
import java.util.Map;

public class ThreadHealthChecker {
    private static final String tag = "ThreadHealthChecker";
    /**
     * These percent limits are compared with strict inequalities, so a snapshot sitting exactly at
     * a limit, such as a queue ratio of exactly 85.0, is not flagged.
     */
    private static final double queueRatioLimit = 85.0;
    private static final double activeRatioLimit = 80.0;
    private static final double completionRatioLimit = 70.0;
    private static final int waitSizeLimit = 500;

    /** 检查线程状态 */
    public HealthReport check(ThreadUtils.PoolSnapshot snapshot)
    {
        HealthReport report=new HealthReport( snapshot.getName( ),snapshot );

        // 发现异常时输出日志并记录到报告
        if (snapshot.getActiveRatio( ) > activeRatioLimit) {
            Logger.eInner(tag,String.format("活跃线程比率过高 (%.1f%%)，可能存在线程饥饿，建议增加最大线程数或优化任务执行效率",snapshot.getActiveRatio()));
            report.addDetail( "activeThreadRatio" ,snapshot.getActiveRatio() );
        }
        if (snapshot.getQueueRatio( ) > queueRatioLimit) {
            Logger.eInner(tag,String.format("队列使用率过高 (%.1f%%)，任务堆积严重，建议调整队列容量或核心线程数",snapshot.getQueueRatio()));
            report.addDetail( "queueUsageRatio" ,snapshot.getQueueRatio() );
        }
        if (snapshot.getQueueSize() > waitSizeLimit) {
            Logger.eInner(tag,String.format("队列堆积任务数过多 (%d)，可能影响系统响应速度",snapshot.getQueueSize()));
            report.addDetail( "waitSize" ,snapshot.getQueueSize() );
        }
        // The test is "below", so a pool that has never received a task reports 100 from
        // PoolSnapshot and passes.
        if (snapshot.getCompletionRatio( ) < completionRatioLimit) {
            Logger.eInner( tag ,  String.format("任务完成率过低 (%.1f%%)，可能存在任务执行缓慢或阻塞",snapshot.getCompletionRatio()));
            report.addDetail( "taskCompletionRatio" ,snapshot.getCompletionRatio() );
        }

        return report;
    }

    /** 线程池健康检查报告 */
    public static class HealthReport {

        private final String poolName;
        private final ThreadUtils.PoolSnapshot snapshot;
        private final boolean valid;
        /**
         * Holds one entry per breached limit, keyed by metric name; adding the same key twice
         * keeps only the latest value.
         */
        private final Map<String, Object> details;
        private final long createdAt;

        public HealthReport(String poolName, ThreadUtils.PoolSnapshot snapshot) {
            this.poolName = poolName;
            this.snapshot = snapshot;
            this.createdAt = System.currentTimeMillis( );
            this.details = new HashMap<>( );
            this.valid = true;
        }

        public Map<String, Object> getDetails() {
            return details;
        }

        public void addDetail(String key, Object value) {
            this.details.put( key ,value );
        }
        /** 是否存在问题 */
        public boolean hasIssues() {
            // Issues are exactly the recorded details, so an empty report from check means every
            // limit was met.
            return !details.isEmpty( );
        }

        /** 是否健康 */
        public boolean noIssues() {
            return details.isEmpty( );
        }
    }
}
