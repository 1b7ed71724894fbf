package net.dalsalix.mc.concurrent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.KeyValuePair;
import net.dalsalix.mc.utils.Log;

/**
 * Provides static helper methods to create and compose {@link Promise} instances in order to run
 * tasks asynchronously.
 */
public class Async {

    private Async() {
    }

    /**
     * Pool of 4 core threads, growing to at most 100, with extra threads ending after 1000 ms
     * idle. The SynchronousQueue holds no tasks, so each task gets a thread at once; once 100
     * threads are busy, AbortPolicy rejects the next task with a RejectedExecutionException
     * instead of queueing it.
     */
    private final static AsyncScheduler defaultWorkerScheduler = AsyncSchedulers.fromExecutor(
            new ThreadPoolExecutor(
                    4,
                    100,
                    1000L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<Runnable>(),
                    new ThreadPoolExecutor.AbortPolicy()));

    /**
     * stackTraceOffset counts the caller frames to skip, and the +1 skips this method's own frame.
     * A trace is captured only when the setting is exactly TRUE, so an unset (null) setting counts
     * as disabled.
     */
    static AsyncTaskState captureTaskState(int stackTraceOffset) {
        AsyncTaskSettings taskSettings = AsyncTaskSettings.getCurrent();
        AsyncStackTrace stackTrace = Boolean.TRUE.equals(taskSettings.getAsyncStackTraceEnabled())
                ? AsyncStackTrace.capture(stackTraceOffset + 1)
                : null;
        return new AsyncTaskState(stackTrace, taskSettings);
    }

    /**
     * Installs the captured settings, and the captured async stack only if those settings enable
     * it. Returns what was current before; pass it to restoreTaskState in a finally block.
     */
    static AsyncTaskStateBackup overrideTaskState(AsyncTaskState taskState) {
        AsyncTaskSettings currentTaskSettings = AsyncTaskSettings.getCurrent();
        AsyncTaskSettings newTaskSettings = taskState.getAsyncTaskSettings();
        AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame = Boolean.TRUE.equals(newTaskSettings.getAsyncStackTraceEnabled())
                ? AsyncStackTrace.overrideAsyncStack(taskState.getAsyncStackTrace())
                : null;
        AsyncTaskSettings.setCurrent(taskState.getAsyncTaskSettings());
        return new AsyncTaskStateBackup(asyncStackTraceFrame, currentTaskSettings);
    }

    /**
     * The frame is null when stack traces were disabled in the overridden state. Settings are
     * restored in every case.
     */
    static void restoreTaskState(AsyncTaskStateBackup taskState) {
        AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame = taskState.getAsyncStackTraceFrame();
        if (asyncStackTraceFrame != null) {
            AsyncStackTrace.restore(asyncStackTraceFrame);
        }
        AsyncTaskSettings.setCurrent(taskState.getAsyncTaskSettings());
    }

    /**
     * Create a new {@link Promise} which is already completed with a result.
     */
    public static <T> Promise<T> PromiseFromResult(final T result) {
        return PromiseFromAsyncResult(AsyncResultFromResult(result));
    }

    /**
     * Create a new {@link Promise} which is already completed with an exception.
     */
    public static <T> Promise<T> PromiseFromException(final Exception exception) {
        // A null exception is rejected, while a null result is allowed.
        if (exception == null) throw new IllegalArgumentException();
        return PromiseFromAsyncResult(AsyncResultFromException(exception));
    }

    /**
     * Create a new {@link Promise} which is already completed with an {@link AsyncResult}.
     */
    public static <T> Promise<T> PromiseFromAsyncResult(final AsyncResult<? extends T> asyncResult) {
        if (asyncResult == null) throw new IllegalArgumentException();
        // Already completed: register invokes the callback synchronously, before register returns.
        return new AbstractPromise<T>() {

            @Override
            public AsyncResult<? extends T> getResult() {
                return asyncResult;
            }

            @Override
            public void register(AsyncCallback<? super T> asyncCallback) {
                asyncCallback.onResult(asyncResult);
            }
        };
    }

    /**
     * Returns an {@link AsyncResult} object which provides the passed result on get.
     */
    public static <T> AsyncResult<T> AsyncResultFromResult(final T result) {
        return new AsyncResult<T>() {
            @Override
            public T get() { return result; }
        };
    }

    /**
     * Returns an {@link AsyncResult} object which rethrows the exception on get.
     */
    public static <T> AsyncResult<T> AsyncResultFromException(final Exception exception) {
        // Offset 1 skips this factory's frame, so the trace starts at the code that created the
        // failed result. It is captured at creation, not at get().
        final AsyncTaskState catchPoint = captureTaskState(1);
        return new AsyncResult<T>() {
            @Override
            public T get() {
                // Every get() wraps the original exception in a new AsyncException. rethrow never
                // returns; the throw keyword only satisfies the compiler.
                throw this.<RuntimeException>rethrow(new AsyncException(exception, catchPoint == null ? null : catchPoint.getAsyncStackTrace()));
            }

            // Throws the passed exception without requiring it to be declared.
            @SuppressWarnings("unchecked")
            private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                // The cast to E is erased, so checked exceptions pass through without being
                // declared.
                throw (E) thrown;
            }
        };
    }

    private static <T> void forwardPromise(final Promise<T> promise, final PromiseSource<T> trg) {
        promise.register(new AsyncCallback<T>() {
            @Override
            public void onResult(AsyncResult<? extends T> asyncResult) {
                trg.setAsyncResult(asyncResult);
            }
        });
    }

    /**
     * Returns a {@link Promise} which completes as soon as at least one of the passed promises
     * completes. The result denotes which promise was completed using the source enumeration
     * position. The single promise's result also gets returned.
     */
    public static <T> Promise<KeyValuePair<Integer, AsyncResult<? extends T>>> whenAny(Promise<? extends T>... promises) {
        return whenAny(Arrays.asList(promises));
    }

    /**
     * Returns a {@link Promise} which completes as soon as at least one of the passed promises
     * completes. The result denotes which promise was completed using the source enumeration
     * position. The single promise's result also gets returned.
     */
    public static <T> Promise<KeyValuePair<Integer, AsyncResult<? extends T>>> whenAny(List<? extends Promise<? extends T>> promises) {
        // An empty list completes with null rather than with a pair.
        if (promises.size() == 0) return PromiseFromResult(null);
        final Holder<Boolean> completed = new Holder<>();
        completed.value = false;
        final PromiseSource<KeyValuePair<Integer, AsyncResult<? extends T>>> promiseSource = new PromiseSource<>();
        int i = 0;
        for(Promise<? extends T> pr : promises) {
            final int index = i;
            i++;
            // The first callback wins and later results are ignored. A failed source promise does
            // not fail the returned promise; its exception is carried inside the pair's
            // AsyncResult.
            pr.register(new AsyncCallback<T>() {
                @Override
                public void onResult(AsyncResult<? extends T> asyncResult) {
                    if(completed.value) return;
                    completed.value = true;
                    promiseSource.trySetResult(new KeyValuePair<>(index, asyncResult));
                }
            });
        }
        return promiseSource.getPromise();
    }

    /**
     * Returns a {@link Promise} which completes as soon as both passed promises are completed.
     */
    public static <T> Promise<List<T>> whenAll(Promise<? extends T> promise0, Promise<? extends T> promise1) {
        List<Promise<? extends T>> promises = new ArrayList<>();
        promises.add(promise0); promises.add(promise1);
        return whenAll(promises);
    }

    /**
     * Returns a {@link Promise} which completes as soon as all passed promises are completed.
     */
    public static <T> Promise<List<T>> whenAll(Promise<? extends T> promise0, Promise<? extends T> promise1, Promise<? extends T> promise2) {
        List<Promise<? extends T>> promises = new ArrayList<>();
        promises.add(promise0); promises.add(promise1); promises.add(promise2);
        return whenAll(promises);
    }

    /**
     * Returns a {@link Promise} which completes as soon as all passed promises are completed.
     * Note: If an exception occurs on one or more promises it gets delivered on the first failed
     * promise when unwrapping the result.
     */
    public static <T> Promise<List<T>> whenAll(List<? extends Promise<? extends T>> promises) {
        // get() runs in list order, so the first failed promise in list order fails the returned
        // promise, regardless of completion order.
        return whenAllWithAsyncResults(promises).continueOnUi(new Func1<List<AsyncResult<? extends T>>, List<T>, RuntimeException>() {
            @Override
            public List<T> invoke(List<AsyncResult<? extends T>> results) {
                List<T> resultList = new ArrayList<>(results.size());
                for(AsyncResult<? extends T> res : results) resultList.add(res.get());
                return resultList;
            }
        });
    }

    /**
     * Returns a {@link Promise} which completes as soon as both passed promises are completed.
     * Async results of each promise are returned, allowing for error evaluation.
     */
    public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(Promise<? extends T> promise0, Promise<? extends T> promise1) {
        List<Promise<? extends T>> promises = new ArrayList<>();
        promises.add(promise0); promises.add(promise1);
        return whenAllWithAsyncResults(promises);
    }

    /**
     * Returns a {@link Promise} which completes as soon as all passed promises are completed.
     * Async results of each promise are returned, allowing for error evaluation.
     */
    public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(Promise<? extends T> promise0, Promise<? extends T> promise1, Promise<? extends T> promise2) {
        List<Promise<? extends T>> promises = new ArrayList<>();
        promises.add(promise0); promises.add(promise1); promises.add(promise2);
        return whenAllWithAsyncResults(promises);
    }

    /**
     * Returns a {@link Promise} which completes as soon as all passed promises are completed.
     * Results and exceptions are returned within an {@link AsyncResult}.
     */
    public static <T> Promise<List<AsyncResult<? extends T>>> whenAllWithAsyncResults(final List<? extends Promise<? extends T>> promises) {
        // An empty list completes at once with an empty list.
        if(promises.size() == 0) return PromiseFromResult(Collections.<AsyncResult<? extends T>>emptyList());

        final int size = promises.size();
        final PromiseSource<List<AsyncResult<? extends T>>> res = new PromiseSource<>();
        // Keyed by index so that values() comes out in input order whatever the completion order.
        // For example, completions in order 2, 0, 1 still give [r0, r1, r2]. A second result for
        // the same index replaces the first and does not raise the count.
        final TreeMap<Integer, AsyncResult<? extends T>> srcResults = new TreeMap<>();
        for(int i = 0; i < size; i++) {
            final int index = i;
            promises.get(i).register(new AsyncCallback<T>() {
                @Override
                public void onResult(AsyncResult<? extends T> asyncResult) {
                    boolean isFinished = false;
                    // Callbacks may arrive on different threads. Only the callback that brings the
                    // count up to size completes the promise, and it does so outside the lock.
                    synchronized (srcResults) {
                        srcResults.put(index, asyncResult);
                        if (srcResults.size() >= size) isFinished = true;
                    }
                    if(isFinished) {
                        res.setResult(new ArrayList<AsyncResult<? extends T>>(srcResults.values()));
                    }
                }
            });
        }
        return res.getPromise();
    }

    /**
     * Dispatches the passed worker to run on an asynchronous thread aka thread pool.
     * If an exception occurs during execution it's passed to the returned {@link Promise}.
     */
    public static <T> Promise<T> executeAsync(final Func<T, ? extends Exception> func) {
        return executeOnScheduler(defaultWorkerScheduler, func);
    }

    /**
     * Dispatches the passed worker to run on the passed scheduler.
     * If an exception occurs during execution it's passed to the returned {@link Promise}.
     */
    public static <T> Promise<T> executeOnScheduler(AsyncScheduler scheduler, final Func<T, ? extends Exception> func) {
        final PromiseSource<T> source = new PromiseSource<>();
        // Exceptions from func become the promise's exception. The result is set only when invoke
        // returns normally. If posting fails, the promise fails with a RejectedExecutionException.
        if (!scheduler.post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = func.invoke();
                } catch (Exception e) {
                    source.setException(e);
                    return;
                }
                source.setResult(result);
            }
        })) {
            Log.e("Async", "Couldn't enqueue async task. Failed task: " + source.getCallerStackTrace());
            source.setException(new RejectedExecutionException());
        }
        return source.getPromise();
    }

    private static String formatStackTrace(StackTraceElement[] stackTrace) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        // Null elements are skipped. Each frame goes on its own line, prefixed with "  at ".
        for(StackTraceElement elem : stackTrace) if(elem != null) writer.println("  at " + elem.toString());
        writer.flush();
        return sw.toString();
    }

    /**
     * Executes the passed action for each elem within the enumerable. Collecting the result of each
     * action in a list.
     * If an exception occurs during execution it's passed to the returned {@link Promise}.
     */
    public static <TIn,TOut> Promise<List<TOut>> foreachResAsync(Iterable<? extends TIn> enumerable, final Func1<TIn, Promise<TOut>, ? extends Exception> func) {
        // Presized when the size is known. Each element's promise completes before the next
        // element is taken, so results are appended in iteration order. A failure in any element
        // fails the whole result.
        final ArrayList<TOut> list = enumerable instanceof Collection<?> ? new ArrayList<TOut>(((Collection) enumerable).size()) : new ArrayList<TOut>();
         return foreachAsync(enumerable, new Func1<TIn, Promise<LoopResult>, RuntimeException>() {
             @Override
             public Promise<LoopResult> invoke(TIn elem) {
                 Promise<TOut> promise;
                 try {
                     promise = func.invoke(elem);
                 } catch (Exception ex) {
                     return PromiseFromException(ex);
                 }
                 return promise.continueOnUi(new Func1<TOut, LoopResult, RuntimeException>() {
                     @Override
                     public LoopResult invoke(TOut result) {
                         list.add(result);
                         return LoopResult.Continue;
                     }
                 });
             }
         }).asConst(list);
    }

    /**
     * Executes the passed worker for each elem within the enumerable.
     * If an exception occurs during execution it's passed to the returned {@link Promise}
     */
    public static <T> Promise<Void> foreachAsync(Iterable<? extends T> enumerable, final Func1<T,Promise<LoopResult>,? extends Exception> func) {
        // The iterator is taken once, and each pass pulls one element. Once it is exhausted the
        // loop breaks, so an empty enumerable completes after one pass without calling func.
        final Iterator<? extends T> iterator = enumerable.iterator();
        return loopAsync(new Func<Promise<LoopResult>,RuntimeException>() {
            @Override
            public Promise<LoopResult> invoke() {
                if(!iterator.hasNext()) return PromiseFromResult(LoopResult.Break);
                try {
                    return func.invoke(iterator.next());
                } catch (Exception ex) {
                    return PromiseFromException(ex);
                }
            }
        });
    }

    /**
     * Executes the passed worker up to count times, passing the current index. In initial
     * execution index equals 0.
     * If an exception occurs during execution it's passed to the returned {@link Promise}.
     */
    public static Promise<Void> forAsync(final int count, final Func1<Integer, Promise<LoopResult>, ? extends RuntimeException> func) {
        final Holder<Integer> holder = new Holder<>(0);
        // A count of 0 completes at once without calling func. A negative count still calls func
        // once with index 0, because the check follows the first call.
        if(count == 0) return Async.first();
        return loopAsync(new Func<Promise<LoopResult>, RuntimeException>() {
            @Override
            public Promise<LoopResult> invoke() {
                return func.invoke(holder.value).continueOnUi(new Func1<LoopResult, LoopResult, RuntimeException>() {
                    @Override
                    public LoopResult invoke(LoopResult loopResult) {
                        holder.value++;
                        // Breaks when the index reaches count even if func returned Continue. For
                        // example, count 3 gives indices 0, 1, 2.
                        if (holder.value >= count) return LoopResult.Break;
                        return loopResult;
                    }
                });
            }
        });
    }

    /**
     * Runs the passed worker repeatedly as long as it returns {@link LoopResult#Continue}
     * If an exception occurs during execution it's passed to the returned {@link Promise}.
     */
    public static Promise<Void> loopAsync(Func<Promise<LoopResult>, RuntimeException> func) {
        return loopAsync(func, CancellationTokens.None);
    }

    /**
     * Runs the passed worker repeatedly as long as it returns {@link LoopResult#Continue}
     * If an exception occurs during execution it's passed to the returned {@link Promise}.
     */
    public static Promise<Void> loopAsync(final Func<Promise<LoopResult>, RuntimeException> func, final CancellationToken cancellationToken) {
        // The first pass runs synchronously on the calling thread inside loopAsync. Later passes
        // are posted to the scheduler that was current at this call.
        final AsyncScheduler scheduler = AsyncSchedulers.current();
        final PromiseSource<Void> res = new PromiseSource<>();
        // State is captured once. Every pass runs func under these settings, and the finally block
        // restores the caller's state even if func throws.
        final AsyncTaskState capturedTaskState = captureTaskState(0);
        new Runnable() {
            @Override
            public void run() {
                final Runnable loop = this;

                Promise<LoopResult> promise;
                AsyncTaskStateBackup taskStateBackup = overrideTaskState(capturedTaskState);
                try
                {
                    // An exception thrown by func itself is not caught here. On the first pass it
                    // propagates out of loopAsync; on later passes the scheduled run below catches
                    // it and fails res.
                    promise = func.invoke();
                }
                finally {
                    restoreTaskState(taskStateBackup);
                }

                // A null promise from func ends the loop successfully, like Break.
                if(promise == null) {
                    res.setResult(null);
                } else {
                    promise.register(new AsyncCallback<LoopResult>() {
                        @Override
                        public void onResult(AsyncResult<? extends LoopResult> asyncResult) {
                            LoopResult result;
                            try {
                                result = asyncResult.get();
                            } catch (Exception ex) {
                                res.setException(ex);
                                return;
                            }
                            // A null result counts as Continue. Cancellation is checked only
                            // between passes. A running pass is not interrupted; the next pass is
                            // replaced by a CancellationException.
                            if (result == null || result == LoopResult.Continue) {
                                if ((cancellationToken == null || !cancellationToken.isCancellationRequested())) {
                                    scheduler.post(() -> {
                                        try {
                                            loop.run();
                                        } catch (Exception ex) {
                                            res.setException(ex);
                                        }
                                    });
                                } else {
                                    res.setException(new CancellationException());
                                }
                            } else {
                                res.setResult(null);
                            }
                        }
                    });
                }
            }
        }.run();
        return res.getPromise();
    }

    /**
     * Returns an empty promise which completes after the passed delay (given in milliseconds).
     */
    public static Promise<Void> delayAsync(long milliseconds) {
        return delayAsync(milliseconds, null);
    }

    /**
     * Returns an empty promise which completes after the passed delay (given in milliseconds).
     */
    public static Promise<Void> delayAsync(long milliseconds, CancellationToken cancellationToken) {
        // Timer and cancellation race, and trySet makes whichever is second a no-op. If posting
        // fails, the promise fails with RejectedExecutionException and no cancellation is
        // registered.
        final PromiseSource<Void> source = new PromiseSource<>();
        if (!AsyncSchedulers.current().postDelayed(new Runnable() {
            @Override
            public void run() {
                source.trySetResult(null);
            }
        }, milliseconds)) {
            source.trySetException(new RejectedExecutionException());
            return source.getPromise();
        }
        return attachCancelFunc(source.getPromise(), cancellationToken, new Action1<Promise<Void>, RuntimeException>() {
            @Override
            public void invoke(Promise<Void> promise) { source.trySetException(new CancellationException()); }
        });
    }

    /**
     * Returns an empty completed promise.
     */
    public static Promise<Void> first() {
        return PromiseFromResult((Void) null);
    }

    /**
     * Invokes the given function and returns a completed promise with null or an exception, if
     * the {@link Action} fails with an exception.
     */
    public static <T> Promise<T> first(final Action<? extends Exception> action) {
        // The action runs synchronously, before this method returns.
        if (action == null) throw new NullPointerException();
        try {
            action.invoke();
        } catch (Exception e) {
            return PromiseFromException(e);
        }
        return PromiseFromResult(null);
    }

    /**
     * Invokes the given {@link Func} and returns a completed promise with the function result or
     * an exception, if the task fails with an exception.
     */
    public static <T> Promise<T> first(final Func<T, ? extends Exception> func) {
        if (func == null) throw new NullPointerException();
        T result;
        try {
            result = func.invoke();
        } catch (Exception e) {
            return PromiseFromException(e);
        }
        return PromiseFromResult(result);
    }

    /**
     * Allows for enabling/disabling of async stack traces.
     */
    public static Promise<Void> firstWithAsyncStackTraceEnabled(boolean enabled) {
        // The settings apply only to callbacks registered on the returned promise.
        return withSettings(first(), new AsyncTaskSettings.Builder()
                .setAsyncStackTraceEnabled(enabled)
                .build());
    }

    /**
     * Returns a promise equivalent to the passed one which applies the passed
     * {@link AsyncTaskSettings}, merged into the current ones, while registering callbacks via
     * {@link Promise#register(AsyncCallback)}.
     * The settings then get reset to the previous state after the register function returns.
     */
    public static Promise<Void> withSettings(final Promise<Void> promise, final AsyncTaskSettings settings) {
        return new AbstractPromise<Void>() {

            @Override
            public AsyncResult<? extends Void> getResult() {
                return promise.getResult();
            }

            @Override
            public void register(AsyncCallback<? super Void> asyncCallback) {
                // The passed settings are merged over the current ones only during register. The
                // finally block restores the old settings even if register throws.
                AsyncTaskSettings oldSettings = AsyncTaskSettings.getCurrent();
                try {
                    AsyncTaskSettings.setCurrent(oldSettings.withValues(settings));
                    promise.register(asyncCallback);
                } finally {
                    AsyncTaskSettings.setCurrent(oldSettings);
                }
            }
        };
    }

    /**
     * Invokes the {@link Func} and returns the promise it returns.
     */
    public static <T> Promise<T> firstAsync(Func<Promise<T>,RuntimeException> func) {
        // Exceptions from func propagate directly instead of failing a promise.
        return func.invoke();
    }

    /**
     * Executes the {@link Func} passed on the passed scheduler and returns the function result on
     * the current scheduler.
     */
    public static <T> Promise<T> switchToScheduler(AsyncScheduler scheduler, Func<Promise<T>, RuntimeException> func) {
        return switchToScheduler(scheduler, AsyncSchedulers.current(), func);
    }

    /**
     * Executes the {@link Func} passed on the passed scheduler and returns the function result on
     * trg.
     */
    public static <T> Promise<T> switchToScheduler(AsyncScheduler scheduler, AsyncScheduler trg, final Func<Promise<T>, RuntimeException> func) {
        // The result is delivered through a source bound to trg. Exceptions from func, or a failed
        // post, fail the promise; a promise returned by func is forwarded.
        final PromiseSource<T> source = new PromiseSource<>(trg);
        if (!scheduler.post(new Runnable() {
            @Override
            public void run() {
                Promise<T> promise;
                try {
                    promise = func.invoke();
                } catch (Exception e) {
                    source.setException(e);
                    return;
                }
                forwardPromise(promise, source);
            }
        })) {
            source.setException(new RuntimeException("Couldn't schedule operation."));
        }
        return source.getPromise();
    }

    /**
     * (Internal use) Attaches the passed cancel function onto the promise. Returns an equivalent
     * promise. Note: If the promise is already completed, it is returned unchanged.
     */
    public static <T> Promise<T> attachCancelFunc(final Promise<T> promise, CancellationToken cancellationToken, final Action1<Promise<T>,? extends RuntimeException> cancelFunc) {
        // With no real token, or an already completed promise, nothing is registered and
        // cancelFunc is never called.
        if(cancellationToken == null || cancellationToken == CancellationTokens.None) return promise;
        if(promise.getResult() != null) return promise;
        final CancellationTokenRegistration cancelReg = cancellationToken.register(new Action() {
            @Override
            public void invoke() {
                if (cancelFunc != null) cancelFunc.invoke(promise);
            }
        });
        // The cancel registration is closed once the promise completes, whatever the outcome.
        return promise.finallyOnUi(new Action() {
            @Override
            public void invoke() { cancelReg.close(); }
        });
    }

    /**
     * Settings and optional async trace captured at one point. The trace is null when stack traces
     * were disabled.
     */
    static class AsyncTaskState {
        private final AsyncStackTrace asyncStackTrace;
        private final AsyncTaskSettings asyncTaskSettings;

        public AsyncTaskState(AsyncStackTrace asyncStackTrace, AsyncTaskSettings asyncTaskSettings) {
            this.asyncStackTrace = asyncStackTrace;
            this.asyncTaskSettings = asyncTaskSettings;
        }

        public AsyncStackTrace getAsyncStackTrace() {
            return asyncStackTrace;
        }

        public AsyncTaskSettings getAsyncTaskSettings() {
            return asyncTaskSettings;
        }
    }

    /**
     * Previous state to put back after overrideTaskState. The frame is null when no stack was
     * overridden.
     */
    static class AsyncTaskStateBackup {
        private final AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame;
        private final AsyncTaskSettings asyncTaskSettings;

        public AsyncTaskStateBackup(AsyncStackTrace.AsyncStackTraceFrame asyncStackTraceFrame, AsyncTaskSettings asyncTaskSettings) {
            this.asyncStackTraceFrame = asyncStackTraceFrame;
            this.asyncTaskSettings = asyncTaskSettings;
        }

        public AsyncStackTrace.AsyncStackTraceFrame getAsyncStackTraceFrame() {
            return asyncStackTraceFrame;
        }

        public AsyncTaskSettings getAsyncTaskSettings() {
            return asyncTaskSettings;
        }
    }
}
