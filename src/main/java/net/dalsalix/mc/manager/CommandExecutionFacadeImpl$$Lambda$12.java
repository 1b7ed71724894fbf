package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred step that needs only the connection. It captures no token and no other input.
 */
final class CommandExecutionFacadeImpl$$Lambda$12 implements Func {
    private final TlcpConnection connection;

    CommandExecutionFacadeImpl$$Lambda$12(TlcpConnection tlcpConnection) {
        this.connection = tlcpConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeAndIgnore(this.connection);
    }
}
