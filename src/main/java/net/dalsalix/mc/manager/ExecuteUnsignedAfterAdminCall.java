package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.utils.Func1;

/**
 * Runs after a Void-typed step completes and passes the captured connection, command and token to
 * the facade. They are fixed at construction, so reusing this step repeats the same command.
 */
final class ExecuteUnsignedAfterAdminCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final Command command;
    private final CancellationToken token;

    ExecuteUnsignedAfterAdminCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, Command command, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.command = command;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        return this.facade.executeUnsignedAfterAdmin(this.connection, this.command, this.token, (Void) obj);
    }
}
