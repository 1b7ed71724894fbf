package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred step that needs only the connection. It captures no token and no other input.
 */
final class CloseAndIgnoreCall implements Func {
    private final TlcpConnection connection;

    CloseAndIgnoreCall(TlcpConnection tlcpConnection) {
        this.connection = tlcpConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeAndIgnore(this.connection);
    }
}
