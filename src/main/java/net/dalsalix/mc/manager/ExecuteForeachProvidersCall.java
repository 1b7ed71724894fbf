package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func1;

/**
 * Both List fields share the raw type, so swapping providers and pass-through records would
 * compile silently. Only their position keeps them apart.
 */
final class ExecuteForeachProvidersCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final List ndefMessageProviders;
    private final Session session;
    private final TlcpConnection connection;
    private final User requestingUser;
    private final CancellationToken cancellationToken;
    private final List passThroughRecords;

    ExecuteForeachProvidersCall(CommandExecutionFacadeImpl facade, List ndefMessageProviders, Session session, TlcpConnection connection, User requestingUser, CancellationToken cancellationToken, List passThroughRecords) {
        this.facade = facade;
        this.ndefMessageProviders = ndefMessageProviders;
        this.session = session;
        this.connection = connection;
        this.requestingUser = requestingUser;
        this.cancellationToken = cancellationToken;
        this.passThroughRecords = passThroughRecords;
    }

    @Override
    public Object invoke(Object obj) {
        // Captures pass in field order, and the Void argument comes last.
        return this.facade.executeForeachProviders(this.ndefMessageProviders, this.session, this.connection, this.requestingUser, this.cancellationToken, this.passThroughRecords, (Void) obj);
    }
}
