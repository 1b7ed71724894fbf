package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func;

/**
 * Func taking no argument. The token sits between the two raw List captures, body items then
 * pass-through records. Keeping that order matters, because the compiler cannot catch swapped lists.
 */
final class SendProviderMessagesCall implements Func {
    private final CommandExecutionFacadeImpl facade;
    private final CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider;
    private final Session session;
    private final TlcpConnection connection;
    private final User requestingUser;
    private final List bodyItems;
    private final CancellationToken cancellationToken;
    private final List passThroughRecords;

    SendProviderMessagesCall(CommandExecutionFacadeImpl facade, CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider, Session session, TlcpConnection connection, User requestingUser, List bodyItems, CancellationToken cancellationToken, List passThroughRecords) {
        this.facade = facade;
        this.commandNdefMessageProvider = commandNdefMessageProvider;
        this.session = session;
        this.connection = connection;
        this.requestingUser = requestingUser;
        this.bodyItems = bodyItems;
        this.cancellationToken = cancellationToken;
        this.passThroughRecords = passThroughRecords;
    }

    @Override
    public Object invoke() {
        // Arguments follow constructor order exactly.
        return this.facade.sendProviderMessages(this.commandNdefMessageProvider, this.session, this.connection, this.requestingUser, this.bodyItems, this.cancellationToken, this.passThroughRecords);
    }
}
