package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Takes no argument. The captured connection alone is passed to a static facade method.
 */
final class CloseConnectionQuietlyCall implements Func {
    private final TlcpConnection tlcpConnection;

    CloseConnectionQuietlyCall(TlcpConnection tlcpConnection) {
        this.tlcpConnection = tlcpConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeConnectionQuietly(this.tlcpConnection);
    }
}
