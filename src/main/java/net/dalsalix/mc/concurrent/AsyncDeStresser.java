package net.dalsalix.mc.concurrent;

import net.dalsalix.mc.utils.Func;

/**
 * Useful to limit the number of parallel calls for async methods (or limit the call frequency).
 */
public class AsyncDeStresser {

    private final long minEndToStartIntervalMs;
    private final int maxWaitingCalls;

    private Promise<?> pendingCall;
    private long nextAllowedStartTime = 0;
    private int pendingCallsCnt = 0;

    /**
     * minEndToStartIntervalMs is the gap between one call ending and the next starting.
     */
    public AsyncDeStresser(long minEndToStartIntervalMs, int maxWaitingCalls) {

        this.minEndToStartIntervalMs = minEndToStartIntervalMs;
        this.maxWaitingCalls = maxWaitingCalls;
    }

    public <T> Promise<T> runAsync(final Func<? extends Promise<T>, RuntimeException> run, final CancellationToken token) {

        // The check uses '>', so up to maxWaitingCalls + 1 calls can be pending. With 2, three
        // calls are accepted and the fourth is rejected.
        if (pendingCallsCnt > maxWaitingCalls) {
            return Async.PromiseFromException(new IllegalStateException("too many waiting calls"));
        }

        Promise<?> delayedPendingCall;
        if (pendingCall != null) {
            // The next call waits for the previous one whatever its outcome, then waits the
            // interval; a call whose token was cancelled meanwhile then fails without running, so
            // the calls after it still wait for the previous one.
            delayedPendingCall = pendingCall
                    .continueAsyncOnUiWithAsyncResult(ar -> Async.delayAsync(minEndToStartIntervalMs))
                    .cancelable(token, false);
        }
        else {
            long currentTime = System.currentTimeMillis();
            // With nothing in flight, the interval is still measured from the last call's end.
            if (nextAllowedStartTime > currentTime) {
                delayedPendingCall = Async.delayAsync(nextAllowedStartTime - currentTime, token);
            }
            else {
                delayedPendingCall = Async.first();
            }
        }

        Promise<T> newCall = delayedPendingCall.<T>continueAsyncOnUi(x -> run.invoke());
        pendingCallsCnt++;
        pendingCall = newCall;
        return newCall.finallyOnUi(() -> {
            pendingCallsCnt--;
            nextAllowedStartTime = System.currentTimeMillis() + minEndToStartIntervalMs;
            // Clear only if no newer call has been chained after this one.
            if (pendingCall == newCall) {
                pendingCall = null;
            }
        });
    }
}
