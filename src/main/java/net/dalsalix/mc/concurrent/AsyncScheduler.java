package net.dalsalix.mc.concurrent;

/** Provides an API to schedule callbacks.
 * Usually, each thread has its own scheduler.
 * (dispatching via a thread context
 * is different from tasks on a thread pool thread.)
 */
public interface AsyncScheduler {

    boolean post(Runnable task);

    /**
     * The delay is in milliseconds. Wrappers return the wrapped scheduler's result unchanged.
     */
    boolean postDelayed(Runnable task, long delayMilliseconds);

    boolean isInCurrentContext();
}
