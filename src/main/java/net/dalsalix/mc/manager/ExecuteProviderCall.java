package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func1;

/**
 * Timers and completion sources are both raw Lists. Their order in the constructor and in invoke
 * must stay aligned, or they swap without a compile error.
 */
final class ExecuteProviderCall implements Func1 {
    private final CommandExecutionFacadeImpl arg$1;
    private final Session arg$2;
    private final TlcpConnection arg$3;
    private final User arg$4;
    private final CancellationToken arg$5;
    private final List arg$6;
    private final List arg$7;

    ExecuteProviderCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, Session session, TlcpConnection connection, User user, CancellationToken cancellationToken, List runTimeoutTimers, List runCompletionSources) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = session;
        this.arg$3 = connection;
        this.arg$4 = user;
        this.arg$5 = cancellationToken;
        this.arg$6 = runTimeoutTimers;
        this.arg$7 = runCompletionSources;
    }

    @Override
    public Object invoke(Object obj) {
        // Argument must be a CommandNdefMessageProvider or null, or the cast throws.
        return this.arg$1.executeProvider(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, this.arg$7, (CommandProtocolManager.CommandNdefMessageProvider) obj);
    }
}
