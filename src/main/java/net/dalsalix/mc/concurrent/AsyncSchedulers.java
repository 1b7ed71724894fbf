/*
 * Static access point that resolves the calling thread's scheduler and builds schedulers from
 * executors, delegating both and the interceptor setting to one shared provider.
 */
package net.dalsalix.mc.concurrent;

import java.util.concurrent.Executor;

/** Access for schedulers which are used for dispatching callbacks.
 * Usually, an implementation provides a single scheduler per thread.
 */
public class AsyncSchedulers {

    private static ThreadLocalAsyncSchedulerProvider asyncSchedulerProvider =
            new ThreadLocalAsyncSchedulerProvider();

    /**
     * Prefers the provider's scheduler for this thread; otherwise wraps the thread's default
     * executor, and returns null when there is none.
     */
    public static AsyncScheduler current() {
        AsyncScheduler existingInstance = asyncSchedulerProvider.current();
        if (existingInstance != null)
            return existingInstance;

        Executor defaultExecutor = DefaultAsyncExecutors.buildForCurrentThread();
        if (defaultExecutor == null)
            return null;
        return fromExecutor(defaultExecutor);
    }

    public static AsyncScheduler fromExecutor(Executor executor) {
        return asyncSchedulerProvider.fromExecutor(executor);
    }

    public static AsyncSchedulerInterceptor getSchedulerInterceptor() {
        return asyncSchedulerProvider.getSchedulerInterceptor();
    }

    public static void setSchedulerInterceptor(AsyncSchedulerInterceptor value) {
        asyncSchedulerProvider.setSchedulerInterceptor(value);
    }

}
