package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func1;

/**
 * Captures a connection, a long and a string so that a later AsyncResult is handed to the facade
 * with them. Any other argument type fails the cast with ClassCastException.
 */
final class BuildCommandResultCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final long executionBeginTime;
    private final String loggingScopeSuffix;

    BuildCommandResultCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, long executionBeginTime, String loggingScopeSuffix) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.executionBeginTime = executionBeginTime;
        this.loggingScopeSuffix = loggingScopeSuffix;
    }

    @Override
    public Object invoke(Object obj) {
        return this.facade.buildCommandResult(this.connection, this.executionBeginTime, this.loggingScopeSuffix, (AsyncResult) obj);
    }
}
