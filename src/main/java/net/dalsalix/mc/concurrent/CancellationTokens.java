/*
 * Supplies a shared cancellation token that never reports cancellation, for calls that need a
 * token but no way to cancel.
 */
package net.dalsalix.mc.concurrent;

import net.dalsalix.mc.utils.Action;

/// <summary>
/// Static utility methods for cancellation tokens.
public class CancellationTokens {

    /// <summary>
    /// Special cancellation token that is never signaled.
    public static CancellationToken None = new CancellationToken() {

        // Both register overloads return this one registration, whose close does nothing, and
        // ignore the callback, so no callback is ever stored or invoked.
        private final CancellationTokenRegistration registration = () -> {};

        @Override
        public boolean isCancellationRequested() {
            return false;
        }

        @Override
        public void throwIfCancellationRequested() {
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> cb) {
            return registration;
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> cb, boolean continueOnCapturedContext) {
            return registration;
        }
    };

}
