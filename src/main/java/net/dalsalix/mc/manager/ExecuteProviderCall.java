package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func1;

/**
 * Pass-through records and provider responses are both raw Lists. Their order in the constructor and in invoke
 * must stay aligned, or they swap without a compile error.
 */
final class ExecuteProviderCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final Session session;
    private final TlcpConnection connection;
    private final User requestingUser;
    private final CancellationToken cancellationToken;
    private final List passThroughRecords;
    private final List providerResponses;

    ExecuteProviderCall(CommandExecutionFacadeImpl facade, Session session, TlcpConnection connection, User requestingUser, CancellationToken cancellationToken, List passThroughRecords, List providerResponses) {
        this.facade = facade;
        this.session = session;
        this.connection = connection;
        this.requestingUser = requestingUser;
        this.cancellationToken = cancellationToken;
        this.passThroughRecords = passThroughRecords;
        this.providerResponses = providerResponses;
    }

    @Override
    public Object invoke(Object obj) {
        // Argument must be a CommandNdefMessageProvider or null, or the cast throws.
        return this.facade.executeProvider(this.session, this.connection, this.requestingUser, this.cancellationToken, this.passThroughRecords, this.providerResponses, (CommandProtocolManager.CommandNdefMessageProvider) obj);
    }
}
