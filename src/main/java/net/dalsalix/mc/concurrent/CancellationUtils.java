package net.dalsalix.mc.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Holder;

/// <summary>
/// Static utility methods for cancellation tokens.
public class CancellationUtils {

    /// <summary>
    /// <para>Creates a linked cancellation token from multiple source tokens:</para>
    /// <para>
    /// The linked token will be signaled whenever one of the source tokens is signaled.
    /// </para>
    public static CancellationToken link(CancellationToken... tokens) {

        // The linked token keeps no state of its own. Every query goes to the source tokens, so it
        // follows them live, and with no tokens it is never signaled.
        return new CancellationToken() {

            @Override
            public boolean isCancellationRequested() {

                for (CancellationToken t : tokens) {
                    if (t.isCancellationRequested()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void throwIfCancellationRequested() {

                // Checks sources in array order and stops at the first one that throws.
                for (CancellationToken t : tokens) {
                    t.throwIfCancellationRequested();
                }
            }

            @Override
            public CancellationTokenRegistration register(Action<? extends RuntimeException> cb) {
                // Defaults to continuing on the captured context.
                return register(cb, true);
            }

            @Override
            public CancellationTokenRegistration register(Action<? extends RuntimeException> cb, boolean continueOnCapturedContext) {

                // One flag is shared by all source registrations, so cb runs at most once even
                // when several sources fire, possibly at the same time.
                Holder<Boolean> canceledSignal = new Holder<>(false);
                Action onAnyCanceled = () -> {

                    boolean emitSignal;
                    synchronized (canceledSignal) {
                        if (canceledSignal.value) {
                            // Signal has already been emitted.
                            emitSignal = false;
                        } else {
                            canceledSignal.value = true;
                            emitSignal = true;
                        }
                    }

                    if (emitSignal) {
                        // Emit signal only once.
                        cb.invoke();
                    }
                };

                // The registrations are kept so that closing the returned one detaches cb from
                // every source.
                List<CancellationTokenRegistration> regs = new ArrayList<>(tokens.length);
                for (CancellationToken t : tokens) {
                    regs.add(t.register(onAnyCanceled, continueOnCapturedContext));
                }

                return () -> {

                    for (CancellationTokenRegistration reg : regs) {
                        reg.close();
                    }
                };
            }
        };
    }

    /// <summary>
    /// <para>Links the given existing cancellation token with a delayed token.</para>
    /// <para>The result token will be signaled, when either the source token is signaled,
    /// or when the given timeout has elapsed.</para>
    /// </summary>
    public static CancellationToken withTimeout(CancellationToken token, int millisecondsTimeout) {

        if (millisecondsTimeout < 0) {
            throw new IllegalArgumentException();
        }

        // Zero means no timeout here, and the source token is returned unchanged. In
        // createWithTimeout, zero instead yields an already signaled token.
        if (millisecondsTimeout == 0) {
            return token;
        }

        return link(
                token,
                createWithTimeout(millisecondsTimeout));
    }

    /// <summary>
    /// <para>Creates a cancellation token that will be signaled,
    /// after the given timeout has elapsed.</para>
    /// </summary>
    public static CancellationToken createWithTimeout(int millisecondsTimeout) {

        if (millisecondsTimeout == 0) {
            // Create immediately signaled token.
            return new CancellationTokenSource(true).getToken();
        }

        CancellationTokenSource cts = new CancellationTokenSource();
        // The timer is posted to the current thread's scheduler. Throwing when the post is refused
        // stops a token that could never fire from being returned.
        if (!AsyncSchedulers.current().postDelayed(
                () -> cts.requestCancellation(),
                millisecondsTimeout)) {

            throw new RejectedExecutionException();
        }
        return cts.getToken();
    }
}
