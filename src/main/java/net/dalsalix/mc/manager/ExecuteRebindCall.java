package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Func taking no argument. It binds the captured connection and token to a facade instance method
 * on each invoke.
 */
final class ExecuteRebindCall implements Func {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection tlcpConnection;
    private final CancellationToken cancellationToken;

    ExecuteRebindCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.tlcpConnection = tlcpConnection;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Object invoke() {
        // Each invoke calls the target again. Nothing is cached between calls.
        return this.facade.executeRebind(this.tlcpConnection, this.cancellationToken);
    }
}
