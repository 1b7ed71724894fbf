package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Takes no argument. Only the captured connection is passed to a static facade method.
 */
final class CloseConnectionAsyncCall implements Func {
    private final TlcpConnection tlcpConnection;

    CloseConnectionAsyncCall(TlcpConnection tlcpConnection) {
        this.tlcpConnection = tlcpConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeConnectionAsync(this.tlcpConnection);
    }
}
