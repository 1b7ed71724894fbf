package net.dalsalix.mc.concurrent;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Holder;

/**
 * Represents an async queue of objects, decoupling sender and receiver completely.
 * @param <T>   the queued type.
 */
public class AsyncQueue<T> {

    private final LinkedList<T> queuedItems = new LinkedList<>();
    private final LinkedList<PromiseSource<Holder<T>>> waitingDequeues = new LinkedList<>();

    /**
     * Resolves to a Holder wrapping the next item, so a queued null item can be told apart from a
     * null result. A null result means the timeout elapsed, or the queue was empty with a timeout
     * of 0. Cancellation fails the promise with CancellationException.
     */
    public Promise<Holder<T>> dequeueAsync(Long timeoutMillis, CancellationToken cancellationToken) {
        // Drops cancelled or timed-out waiters from the head, so the queue check below never runs
        // while a live waiter still sits ahead.
        cleanCompletedWaiters();

        // there are queued items: fulfill request
        if (!this.queuedItems.isEmpty()) {
            T result = this.queuedItems.remove();
            return Async.PromiseFromResult(new Holder<>(result));
        }

        // operation would block and we should not wait
        if (timeoutMillis != null && timeoutMillis == 0) {
            return Async.PromiseFromResult(null);
        }

        PromiseSource<Holder<T>> promiseSource = new PromiseSource<>();
        Promise<Holder<T>> promise = Async.attachCancelFunc(
                promiseSource.getPromise(),
                cancellationToken,
                dummy -> promiseSource.trySetException(new CancellationException()));

        if (timeoutMillis != null) {
            // make sure to call "trySetResult" with null, so that we can distinguish ordinary completion from cancellation / timeout:
            promise = Async.attachCancelFunc(
                    promise,
                    CancellationUtils.createWithTimeout(timeoutMillis.intValue()),
                    dummy -> promiseSource.trySetResult(null)
            );
        }
        // Waiters are served in FIFO order; enqueue hands each item to the oldest live waiter.
        waitingDequeues.add(promiseSource);
        return promise;
    }

    /**
     * Removes completed waiters from the front only. A completed waiter behind a pending one stays
     * until it reaches the head.
     */
    private void cleanCompletedWaiters() {
        while (true) {
            PromiseSource<Holder<T>> waiter = waitingDequeues.peek();
            if (waiter == null || !waiter.isCompleted())
                break;
            waitingDequeues.remove();
        }
    }

    /** Enqueues an item (operation does not block). */
    public void enqueue(T item) {
        this.queuedItems.add(item);

        // Run after adding the item, so the head waiter handed the item below is never already
        // completed.
        cleanCompletedWaiters();

        // There are receivers waiting, enqueue directly:
        if (!this.waitingDequeues.isEmpty()) {
            T result = this.queuedItems.remove();
            this.waitingDequeues.remove().setResult(new Holder<>(result));
        }
    }

    /**
     * Drops all queued items and fails every pending waiter with CancellationException.
     * trySetException leaves already completed waiters unchanged.
     */
    public void clearAndCancelPending() {
        cleanCompletedWaiters();

        this.queuedItems.clear();
        while (true) {
            PromiseSource<Holder<T>> waiter = this.waitingDequeues.poll();
            if (waiter == null)
                break;
            waiter.trySetException(new CancellationException());
        }
    }
}
