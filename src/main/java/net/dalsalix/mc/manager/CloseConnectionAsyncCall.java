package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Takes no argument. Only the captured connection is passed to a static facade method.
 */
final class CloseConnectionAsyncCall implements Func {
    private final TlcpConnection arg$1;

    CloseConnectionAsyncCall(TlcpConnection tlcpConnection) {
        this.arg$1 = tlcpConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeConnectionAsync(this.arg$1);
    }
}
