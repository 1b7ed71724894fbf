package net.dalsalix.mc.concurrent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.utils.Log;

/**
 * Provides access to {@link AsyncScheduler} implementations. The operations
 * provided by this class will set the current AsyncScheduler in the callback.
 * Therefore, if you access {@link #current()} during a scheduled operation,
 * it will return the correct {@link AsyncScheduler} handler.
 *
 * Within this class, we make no assumption on the type of used threads. The
 * only assumption made is that the code scheduled on an AsyncScheduler is run
 * in a single thread. For the implementation of {@link #current()} do not make
 * any assumption unless it is documented below.
 *
 * We make no assumption on whether we're on the UI thread or not.
 */
public class ThreadLocalAsyncSchedulerProvider {

    private final static String TAG = ThreadLocalAsyncSchedulerProvider.class.getSimpleName();

    /**
     * Single timer for all application schedulers.
     */
    private final static Timer timer = new Timer("ThreadLocalAsyncSchedulerProvider");

    /**
     * ThreadLocal keeping a reference to the current AsyncScheduler on each thread.
     */
    private final ThreadLocal<AsyncScheduler> currentSchedulers = new ThreadLocal<>();

    /**
     * Interceptor allowing to intercept all scheduler creation requests. By default, is null.
     * Created AsyncSchedulers keep the interceptor that was set when they were created.
     */
    private AsyncSchedulerInterceptor schedulerInterceptor;

    /**
     * Returns the current scheduler. Initialized in callbacks only; returns
     * null outside of them.
     */
    public AsyncScheduler current() {
       return currentSchedulers.get();
    }

    /**
     * Returns the currently active interceptor.
     */
    public AsyncSchedulerInterceptor getSchedulerInterceptor() {
        return schedulerInterceptor;
    }

    /**
     * Sets a scheduler interceptor.
     */
    public void setSchedulerInterceptor(AsyncSchedulerInterceptor value) {
        this.schedulerInterceptor = value;
    }

    /**
     * Creates a new {@link AsyncScheduler} backing up the provided
     * {@link Executor}.
     *
     * @return A new AsyncScheduler
     */
    private static AsyncScheduler fromExecutorInternal(final Executor executor) {
        // Plain adapter with no thread-local handling; fromExecutor wraps it so that callbacks see
        // the right current().
        return new AsyncScheduler() {
            @Override
            public boolean post(Runnable runnable) {
                try {
                    executor.execute(runnable);
                    return true;
                } catch (RejectedExecutionException ex) {
                    // A rejected task is logged and reported as false instead of being thrown to
                    // the caller.
                    Log.w(TAG, "Couldn't schedule operation.", ex);
                    return false;
                }
            }

            @Override
            public boolean postDelayed(final Runnable runnable, long delayInMs) {
                // A zero or negative delay skips the timer and posts at once.
                if (delayInMs <= 0) {
                    return post(runnable);
                }
                else {
                    // The shared timer thread only waits out the delay, and the runnable still
                    // runs on the executor through post. The result of that later post is not
                    // passed back, so this branch always returns true.
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run() {
                            post(runnable);
                        }
                    }, delayInMs);
                    return true;
                }
            }

            @Override
            public boolean isInCurrentContext()
            {
                // Only the wrapper built in fromExecutor answers isInCurrentContext; this inner
                // scheduler throws if asked.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Creates a new {@link AsyncScheduler} backing up the provided
     * {@link Executor}.
     *
     * @return A new AsyncScheduler
     */
    public AsyncScheduler fromExecutor(final Executor executor) {

        AsyncScheduler inner = fromExecutorInternal(executor);
        // The interceptor is read once here, so later changes to it don't affect this scheduler.
        // Its name argument is the executor's toString().
        final AsyncScheduler finalInner = schedulerInterceptor == null ? inner : schedulerInterceptor.intercept(inner, executor.toString());

        return new AsyncScheduler() {
            @Override
            public boolean post(Runnable runnable) {
                return finalInner.post(() -> {
                    // The previous value is restored in finally, so after the runnable, even one
                    // that throws, current() on this thread returns what it did before.
                    AsyncScheduler oldCurrent = currentSchedulers.get();
                    try {
                        // this is the outer wrapper, not finalInner, so current() and
                        // isInCurrentContext compare against the object handed to callers.
                        currentSchedulers.set(this);
                        runnable.run();
                    } finally {
                        currentSchedulers.set(oldCurrent);
                    }
                });
            }

            @Override
            public boolean postDelayed(Runnable runnable, long delayInMs) {
                // Same wrapping as post. The thread-local is set when the delayed task runs, not
                // when it is scheduled.
                return finalInner.postDelayed(() -> {
                    AsyncScheduler oldCurrent = currentSchedulers.get();
                    try {
                        currentSchedulers.set(this);
                        runnable.run();
                    } finally {
                        currentSchedulers.set(oldCurrent);
                    }
                }, delayInMs);
            }

            @Override
            public boolean isInCurrentContext() {
                // True only while a runnable posted through this wrapper is running on the calling
                // thread.
                return currentSchedulers.get() == this;
            }
        };
    }
}
