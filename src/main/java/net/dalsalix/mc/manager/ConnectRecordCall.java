package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred step with no input. Each invoke runs the static helper again on the captured connection
 * and cancellation token.
 */
final class ConnectRecordCall implements Func {
    private final TlcpConnection connection;
    private final CancellationToken token;

    ConnectRecordCall(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        this.connection = tlcpConnection;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.connectRecord(this.connection, this.token);
    }
}
