package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func;

/**
 * Func taking no argument. The token sits between the two raw List captures, timers then
 * completion sources. Keeping that order matters, because the compiler cannot catch swapped lists.
 */
final class SendProviderMessagesCall implements Func {
    private final CommandExecutionFacadeImpl arg$1;
    private final CommandProtocolManager.CommandNdefMessageProvider arg$2;
    private final Session arg$3;
    private final TlcpConnection arg$4;
    private final User arg$5;
    private final List arg$6;
    private final CancellationToken arg$7;
    private final List arg$8;

    SendProviderMessagesCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, CommandProtocolManager.CommandNdefMessageProvider ndefMessageProvider, Session session, TlcpConnection connection, User user, List runTimeoutTimers, CancellationToken cancellationToken, List runCompletionSources) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = ndefMessageProvider;
        this.arg$3 = session;
        this.arg$4 = connection;
        this.arg$5 = user;
        this.arg$6 = runTimeoutTimers;
        this.arg$7 = cancellationToken;
        this.arg$8 = runCompletionSources;
    }

    @Override
    public Object invoke() {
        // Arguments follow constructor order exactly.
        return this.arg$1.sendProviderMessages(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, this.arg$7, this.arg$8);
    }
}
