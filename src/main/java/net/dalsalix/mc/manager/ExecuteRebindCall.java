package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Func taking no argument. It binds the captured connection and token to a facade instance method
 * on each invoke.
 */
final class ExecuteRebindCall implements Func {
    private final CommandExecutionFacadeImpl arg$1;
    private final TlcpConnection arg$2;
    private final CancellationToken arg$3;

    ExecuteRebindCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = tlcpConnection;
        this.arg$3 = cancellationToken;
    }

    @Override
    public Object invoke() {
        // Each invoke calls the target again. Nothing is cached between calls.
        return this.arg$1.executeRebind(this.arg$2, this.arg$3);
    }
}
