package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Takes no argument. The captured connection alone is passed to a static facade method.
 */
final class CloseConnectionQuietlyCall implements Func {
    private final TlcpConnection arg$1;

    CloseConnectionQuietlyCall(TlcpConnection tlcpConnection) {
        this.arg$1 = tlcpConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeConnectionQuietly(this.arg$1);
    }
}
