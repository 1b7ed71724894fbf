package net.dalsalix.mc.concurrent;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// Allows the creation of Promises that can be fulfilled manually.
/// </summary>
public class PromiseSource<T> {

    /**
     * Completion happens once: result changes from null to non-null a single time under syncObj.
     * Each callback, whether registered before or after that, is posted once to the scheduler.
     */
    static class PromiseSourcePromise<T> extends AbstractPromise<T> {

        private final AsyncScheduler scheduler;
        private final Object syncObj = new Object();
        /**
         * The first callback gets its own field, so the usual single-listener case allocates no
         * list.
         */
        private AsyncCallback<? super T> firstCallback = null;
        private List<AsyncCallback<? super T>> moreCallbacks;

        /// <summary>
        /// When moving execution from another async task to the UI thread,
        /// the stack trace of the UI task should contain the calling async
        /// tasks' stack trace.
        /// </summary>
        private final Async.AsyncTaskState asyncTaskStateToContinue;

        private volatile AsyncResult<? extends T> result = null;

        public PromiseSourcePromise(AsyncScheduler scheduler) {

            if (scheduler == null) {
                throw new RuntimeException();
            }

            this.scheduler = scheduler;
            // Captured at construction, so callbacks and exceptions later carry the creator's
            // async stack trace.
            this.asyncTaskStateToContinue = Async.captureTaskState(1);
        }

        @Override
        public AsyncResult<? extends T> getResult() {
            return this.result;
        }

        @Override
        public void register(AsyncCallback<? super T> asyncCallback) {
            registerContinuation(asyncCallback);
        }

        private void registerContinuation(AsyncCallback<? super T> callback) {

            boolean resultIsSet;

            // Checking and enqueuing under one lock means a callback can't be added after the
            // pending callbacks were flushed and then be lost.
            synchronized (this.syncObj) {
                if (this.result != null) {

                    resultIsSet = true;
                } else {

                    resultIsSet = false;

                    if (this.firstCallback == null) {
                        this.firstCallback = callback;
                    } else {
                        if (this.moreCallbacks == null) {
                            this.moreCallbacks = new ArrayList<>();
                        }
                        this.moreCallbacks.add(callback);
                    }
                }
            }

            // The callback is posted outside the lock, so syncObj is not held during the post.
            if (resultIsSet) {
                // The result is already available, we can just schedule
                // the callback immediatly.
                scheduleCallback(callback);
            }
        }

        private boolean trySetAsyncResult(AsyncResult<? extends T> r) {

            // Null stands for "not completed", so it can never be a result.
            if (r == null) {
                throw new IllegalArgumentException();
            }

            // Only the first caller stores a result. Later callers get false and their value is
            // dropped.
            synchronized (this.syncObj) {
                if (this.result != null) {
                    return false;
                }

                this.result = r;
            }

            // Pending callbacks are flushed after the lock is released. Clearing the fields lets
            // them be collected.
            if (this.firstCallback != null) {
                scheduleCallback(this.firstCallback);
                this.firstCallback = null;
            }
            if (this.moreCallbacks != null) {
                for (AsyncCallback<? super T> c : this.moreCallbacks) {
                    scheduleCallback(c);
                }
                this.moreCallbacks = null;
            }

            return true;
        }

        private void scheduleCallback(AsyncCallback<? super T> callback) {

            // Callbacks are always posted, never run inline, even when the result is already set.
            // The creator's task state is installed around each one and always restored.
            this.scheduler.post(
                    () -> {

                        Async.AsyncTaskStateBackup asyncTaskStateBackup =
                                Async.overrideTaskState(asyncTaskStateToContinue);

                        try {

                            callback.onResult(result);

                        } finally {

                            Async.restoreTaskState(asyncTaskStateBackup);
                        }
                    });
        }
    }

    private final PromiseSourcePromise<T> promise;

    public PromiseSource() {
        // Uses the current thread's scheduler, so continuations run on the scheduler of the thread
        // that created the source.
        this(AsyncSchedulers.current());
    }

    /// <summary>
    /// Creates a new promise source that executes all continuations
    /// on the given scheduler.
    /// </summary>
    public PromiseSource(AsyncScheduler scheduler) {

        this.promise = new PromiseSourcePromise<>(scheduler);
    }

    /// <summary>
    /// Returns the <c>Promise</c> that is fulfilled by this <c>PromiseSource</c>.
    /// </summary>
    public Promise<T> getPromise() {
        return this.promise;
    }

    /// <summary>
    /// Returns <c>true</c> if the promise has been resolved.
    /// </summary>
    public boolean isCompleted() {
        // A non-null result marks completion, whether it holds a value or an exception.
        return this.promise.result != null;
    }

    /// <summary>
    /// Sets the Promises result to the given value.
    /// </summary>
    public void setResult(T result) {
        setResult(result, true);
    }

    /// <summary>
    /// Attempts to set the Promises result to the given value.
    /// Returns false when the the promise has already been completed.
    /// </summary>
    public boolean trySetResult(T result) {
        return setResult(result, false);
    }

    private boolean setResult(T result, boolean mustNotBeCompleted) {
        return setAsyncResult(Async.AsyncResultFromResult(result), mustNotBeCompleted);
    }

    /// <summary>
    /// Sets the promises result to the given exception.
    /// </summary>
    public void setException(Exception ex) {
        setException(ex, true);
    }

    /// <summary>
    /// Attempts to set the promises result to the given exception.
    /// Returns false when the the promise has already been completed.
    /// </summary>
    public boolean trySetException(Exception ex) {
        return setException(ex, false);
    }

    private boolean setException(Exception ex, boolean mustNotBeCompleted) {

        // Build state according to the captured async task to fast resume
        // correct stack trace
        Async.AsyncTaskStateBackup backup =
                Async.overrideTaskState(this.promise.asyncTaskStateToContinue);

        AsyncResult<? extends T> result;
        // The task state is restored even if building the exception result throws.
        try {

            result = Async.AsyncResultFromException(ex);
        } finally {
            Async.restoreTaskState(backup);
        }

        return setAsyncResult(result, mustNotBeCompleted);
    }

    /// <summary>
    /// Sets the Promise result, using the specified async result.
    /// </summary>
    public void setAsyncResult(AsyncResult<? extends T> asyncResult) {
        setAsyncResult(asyncResult, true);
    }

    /// <summary>
    /// Attempts to set the Promise result, using the specified async result.
    /// Returns false when the the promise has already been completed.
    /// </summary>
    public boolean setAsyncResult(AsyncResult<? extends T> asyncResult, boolean mustNotBeCompleted) {
        // When mustNotBeCompleted is true, a second completion throws IllegalStateException. When
        // it is false, the method returns false.
        if (!this.promise.trySetAsyncResult(asyncResult)) {
            if (mustNotBeCompleted) {
                throw new IllegalStateException();
            } else {
                return false;
            }
        }
        return true;
    }

    /// <summary>
    /// Attempts to set the Promise result, using the specified async result.
    /// Returns false when the the promise has already been completed.
    /// </summary>
    public boolean trySetAsyncResult(AsyncResult<? extends T> asyncResult) {
        return this.promise.trySetAsyncResult(asyncResult);
    }

    /// <summary>
    /// Returns the stack trace captured when this promise source was created.
    /// </summary>
    public AsyncStackTrace getCallerStackTrace() {
        return this.promise.asyncTaskStateToContinue.getAsyncStackTrace();
    }

    /**
     * Null until the promise is completed.
     */
    public AsyncResult<? extends T> getResult() {
        return this.promise.result;
    }
}
