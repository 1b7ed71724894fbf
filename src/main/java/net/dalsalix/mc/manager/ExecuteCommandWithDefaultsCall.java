package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.utils.Func1;

/**
 * Also carries a string to the facade, beside the connection, command and token. The Void argument
 * is always null, since Void has no instances to pass.
 */
final class ExecuteCommandWithDefaultsCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final Command command;
    private final String logPrefix;
    private final CancellationToken token;

    ExecuteCommandWithDefaultsCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, Command command, String logPrefix, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.command = command;
        this.logPrefix = logPrefix;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        return this.facade.executeCommandWithDefaults(this.connection, this.command, this.logPrefix, this.token, (Void) obj);
    }
}
