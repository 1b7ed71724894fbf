package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func1;

/**
 * Both List fields share the raw type, so swapping timers and completion sources would compile
 * silently. Only their position keeps them apart.
 */
final class ExecuteForeachProvidersCall implements Func1 {
    private final CommandExecutionFacadeImpl arg$1;
    private final List arg$2;
    private final Session arg$3;
    private final TlcpConnection arg$4;
    private final User arg$5;
    private final CancellationToken arg$6;
    private final List arg$7;

    ExecuteForeachProvidersCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, List runTimeoutTimers, Session session, TlcpConnection connection, User user, CancellationToken cancellationToken, List runCompletionSources) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = runTimeoutTimers;
        this.arg$3 = session;
        this.arg$4 = connection;
        this.arg$5 = user;
        this.arg$6 = cancellationToken;
        this.arg$7 = runCompletionSources;
    }

    @Override
    public Object invoke(Object obj) {
        // Captures pass in field order, and the Void argument comes last.
        return this.arg$1.executeForeachProviders(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, this.arg$7, (Void) obj);
    }
}
