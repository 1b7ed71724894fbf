package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.utils.Func;

/**
 * Func taking no argument. It hands the captured mutex and token to a static facade method.
 */
final class EnterMutexCall implements Func {
    private final AsyncMutex asyncMutex;
    private final CancellationToken cancellationToken;

    EnterMutexCall(AsyncMutex asyncMutex, CancellationToken cancellationToken) {
        this.asyncMutex = asyncMutex;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.enterMutex(this.asyncMutex, this.cancellationToken);
    }
}
