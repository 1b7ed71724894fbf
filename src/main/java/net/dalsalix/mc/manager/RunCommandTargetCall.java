package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;

/**
 * Command target bound to one mutex, connection and consumer. Each executeCommandAsync call passes
 * these captured values first, then the session, user, list and token unchanged, and returns the
 * facade's promise as is.
 */
final class RunCommandTargetCall implements CommandProtocolManager.CommandTarget {
    private final CommandExecutionFacadeImpl facade;
    private final AsyncMutex mutex;
    private final TlcpConnection connection;
    private final PassThroughConsumer consumer;

    RunCommandTargetCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, AsyncMutex asyncMutex, TlcpConnection tlcpConnection, PassThroughConsumer passThroughConsumer) {
        this.facade = commandExecutionFacadeImpl;
        this.mutex = asyncMutex;
        this.connection = tlcpConnection;
        this.consumer = passThroughConsumer;
    }

    @Override
    public Promise executeCommandAsync(Session session, User user, List list, CancellationToken cancellationToken) {
        return this.facade.runCommandTarget(this.mutex, this.connection, this.consumer, session, user, list, cancellationToken);
    }
}
