package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func1;

/**
 * Continues the firmware upgrade after a Void step with the captured connection and token. The
 * incoming argument signals completion only and carries no data.
 */
final class QueryStateAfterUpgradeCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final CancellationToken token;

    QueryStateAfterUpgradeCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        return this.facade.queryStateAfterUpgrade(this.connection, this.token, (Void) obj);
    }
}
