/*
 * Provides a one-way cancellation flag and a token that exposes it, letting callers register
 * actions that run when cancellation is first requested. Registration and request share one lock.
 * The request sets the flag, detaches the observer map and then runs the actions outside the lock,
 * each directly on the requesting thread or posted to the scheduler captured at registration.
 * Registering after cancellation runs the action at once and returns a no-op handle.
 */
package net.dalsalix.mc.concurrent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Action;

/**
 * Represents a source of <see cref="CancellationToken"/> elements, which will cancel when
 * calling <see cref="RequestCancellation"/>.
 */
public class CancellationTokenSource {

    /**
     * A dummy cancellation registration which does absolutely nothing, useful if an already
     * canceled token is registered to.
     */
    private static final CancellationTokenRegistration DummyRegistration = () -> {};

    private final CancellationTokenSourceToken cancellationToken;

    /**
     * Construct a new instance using the default "not requested" value.
     */
    public CancellationTokenSource() {
        this(false);
    }

    /**
     * Construct a new instance, with the specified initial value for the
     * cancellation request flag.
     */
    public CancellationTokenSource(boolean cancellationRequested) {
        // Passing true gives a token that is already cancelled, so every register call invokes its
        // action immediately.
        cancellationToken = new CancellationTokenSourceToken(cancellationRequested);
    }

    /**
     * Mark the <see cref="CancellationToken"/> belonging to this instance as cancelled.
     */
    public void requestCancellation() {
        cancellationToken.requestCancellation();
    }

    public CancellationToken getToken() {
        return cancellationToken;
    }

    static class CancellationTokenSourceToken implements CancellationToken {

        private final Object syncObject = new Object();
        /**
         * Volatile so isCancellationRequested sees the latest value without taking the lock.
         */
        private volatile boolean cancellationRequested;
        /**
         * Null before the first registration and after cancellation; insertion order sets the
         * order of callbacks, and a null scheduler means run on the requesting thread.
         */
        private Map<Action<? extends RuntimeException>, AsyncScheduler> observers = null;

        public CancellationTokenSourceToken(boolean cancellationRequested) {

            this.cancellationRequested = cancellationRequested;
        }

        @Override
        public boolean isCancellationRequested() {
            return cancellationRequested;
        }

        @Override
        public void throwIfCancellationRequested() {
            if (isCancellationRequested()) {
                throw new CancellationException();
            }
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> action) {
            return register(action, true);
        }

        @Override
        public CancellationTokenRegistration register(
                Action<? extends RuntimeException> action,
                boolean callInCurrentContext) {
            if (action == null)
                throw new IllegalArgumentException();

            final boolean cancellationRequested;
            // Resolved before the lock; it can be null when the thread has no scheduler, and then
            // the action runs on the requesting thread.
            AsyncScheduler scheduler = callInCurrentContext ? AsyncSchedulers.current() : null;
            synchronized (syncObject) {
                // The flag is read under the lock, so an action is either stored for
                // requestCancellation or invoked below, never both or neither.
                cancellationRequested = this.cancellationRequested;
                if (!cancellationRequested) {

                    // register new action
                    if (observers == null)
                        observers = new LinkedHashMap<>(2);
                    else if (observers.containsKey(action))
                        throw new IllegalStateException();
                    // Keys compare by equals, so registering the same action instance again throws
                    // above.
                    observers.put(action, scheduler);
                }
            }

            if (cancellationRequested) {
                // we're already cancellation requested at this point, so invoke now:
                action.invoke();
                return DummyRegistration;
            }

            return () -> {
                synchronized (syncObject) {
                    // After cancellation the map has been handed off, so close does nothing;
                    // repeated closes only remove a missing key.
                    if (this.cancellationRequested)
                        return;
                    if (observers != null) {
                        observers.remove(action);
                    }
                }
            };
        }

        private void requestCancellation() {

            Map<Action<? extends RuntimeException>, AsyncScheduler> observers = null;
            synchronized (syncObject) {

                // Only the first request proceeds, so each stored action runs at most once.
                if (cancellationRequested)
                    return;
                cancellationRequested = true;

                // Detaching under the lock keeps later closes and registrations off the map
                // iterated below.
                observers = this.observers;
                this.observers = null;
            }

            if (observers != null) {
                for (Map.Entry<Action<? extends RuntimeException>, AsyncScheduler> entry : observers.entrySet()) {
                    AsyncScheduler scheduler = entry.getValue();
                    Action<? extends RuntimeException> action = entry.getKey();
                    // An exception from a directly invoked action propagates out of
                    // requestCancellation, and the remaining actions are not called.
                    if (scheduler == null)
                        action.invoke();
                    else
                        scheduler.post(action::invoke);
                }
            }
        }
    }
}
