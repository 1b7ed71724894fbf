package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.utils.Func;

/**
 * Func taking no argument. It hands the captured mutex and token to a static facade method.
 */
final class EnterMutexCall implements Func {
    private final AsyncMutex arg$1;
    private final CancellationToken arg$2;

    EnterMutexCall(AsyncMutex asyncMutex, CancellationToken cancellationToken) {
        this.arg$1 = asyncMutex;
        this.arg$2 = cancellationToken;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.enterMutex(this.arg$1, this.arg$2);
    }
}
