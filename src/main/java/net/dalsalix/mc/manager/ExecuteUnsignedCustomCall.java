package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.AbstractExecuteCustomCommandCommand;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred custom command execution. The captured command is handed over when invoke runs, not
 * when this step is built, so any change made to that object in between is seen by the call.
 */
final class ExecuteUnsignedCustomCall implements Func {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final AbstractExecuteCustomCommandCommand command;
    private final CancellationToken token;

    ExecuteUnsignedCustomCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, AbstractExecuteCustomCommandCommand abstractExecuteCustomCommandCommand, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.command = abstractExecuteCustomCommandCommand;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke() {
        return this.facade.executeUnsignedCustom(this.connection, this.command, this.token);
    }
}
