/*
 * Wraps a scheduler so each task posted through the wrapper is timed, and logs batched statistics
 * of queue latency and run time. Every post wraps the task; when the wrapper runs, it runs the
 * task and then, under a lock, adds both numbers to the current batch. Once the batch reaches the
 * count limit or spans the age limit, it is detached under the lock and logged outside it, and the
 * next run starts a new batch.
 */
package net.dalsalix.mc.concurrent;

import net.dalsalix.mc.math.SimpleStatistics;
import net.dalsalix.mc.utils.Log;

public class AsyncSchedulerUtils {

    private static final String TAG = AsyncSchedulerUtils.class.getSimpleName();

    /** Adds logging capabilities to an existing scheduler. */
    public static AsyncScheduler applyLogging(
            AsyncScheduler originalInstance,
            String name,
            int dumpIntervalCount,
            int dumpIntervalMaxAgeMs) {

        return new AsyncScheduler() {

            // Guards tFirst and both statistics fields, which tasks finishing on any thread read
            // and replace.
            private Object schedulerStatisticsSyncObj = new Object();
            // Start time of the current batch's first task, set together with a fresh run
            // statistics object.
            private long tFirst = 0;
            // Null means no batch is open; the next finished task creates one.
            private SimpleStatistics schedulerRunStatistics;
            private SimpleStatistics schedulerLatencyStatistics;

            private void runRunnable(long scheduleTimeMillis, Runnable runnable) {
                long beforeExecuteMillis = System.currentTimeMillis();
                long latencyMs = beforeExecuteMillis - scheduleTimeMillis;
                // The finally block records the timing even when the task throws; the exception
                // still propagates.
                try {
                    runnable.run();
                } finally {
                    long afterExecuteMillis = System.currentTimeMillis();
                    long runMs = afterExecuteMillis - beforeExecuteMillis;

                    long t = 0;
                    SimpleStatistics runStatistics = null;
                    SimpleStatistics latencyStatistics = null;

                    synchronized (schedulerStatisticsSyncObj) {
                        if (schedulerLatencyStatistics == null)
                            schedulerLatencyStatistics = new SimpleStatistics();
                        if (schedulerRunStatistics == null) {
                            schedulerRunStatistics = new SimpleStatistics();
                            tFirst = beforeExecuteMillis;
                        }
                        schedulerLatencyStatistics.add(latencyMs);
                        schedulerRunStatistics.add(runMs);

                        // Batch span, from the first task's start to this task's end, e.g. first
                        // start 1000 and this end 4000 give t = 3000.
                        t = afterExecuteMillis - tFirst;
                        // Either limit closes the batch, e.g. with dumpIntervalCount 100 the
                        // hundredth recorded run triggers the log.
                        if (schedulerRunStatistics.getN() >= dumpIntervalCount
                                || t >= dumpIntervalMaxAgeMs) {
                            // hand over member variables to local variables outside
                            // the synchronized block:
                            runStatistics = schedulerRunStatistics;
                            latencyStatistics = schedulerLatencyStatistics;

                            // Clearing both fields makes the next run open a new batch and reset
                            // tFirst.
                            schedulerLatencyStatistics = null;
                            schedulerRunStatistics = null;
                        }
                    }

                    if (runStatistics != null) {
                        // print statistics outside the synchronized block:
                        float busyPercent = t == 0 ? Float.NaN : runStatistics.getSum() * 100L / t;
                        // E.g. 100 runs over t = 3000 give about 33.3 calls per second.
                        float dispatchesPerSecond = t == 0 ? Float.NaN : runStatistics.getN() * 1000f / t;
                        Log.d(TAG, "scheduler stats " + name + ", thread " + Thread.currentThread().getName() +
                                "\n    latency        [ms] {" + latencyStatistics + "}" +
                                "\n    execution time [ms] {" + runStatistics + "}" +
                                "\n    " + busyPercent + "% active, " + dispatchesPerSecond + " calls/sec, ");
                    }
                }
            }

            @Override
            public boolean post(Runnable task) {
                // Taken at post time, so latency covers the wait in the scheduler's queue.
                long scheduleTimeMillis = System.currentTimeMillis();
                return originalInstance.post(() -> runRunnable(scheduleTimeMillis, task));
            }

            @Override
            public boolean postDelayed(Runnable task, long delayMilliseconds) {
                // The timestamp is read when the wrapper starts, so delayed tasks record a latency
                // near zero that excludes both the delay and any queue wait.
                return originalInstance.postDelayed(
                        () -> runRunnable(System.currentTimeMillis(), task),
                        delayMilliseconds);
            }

            @Override
            public boolean isInCurrentContext() {
                return originalInstance.isInCurrentContext();
            }
        };
    }
}
