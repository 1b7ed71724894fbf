package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred tag-lost wait on the captured data connection. Nothing starts until invoke, and the
 * token is passed along for cancellation.
 */
final class WaitForTagLostIterationCall implements Func {
    private final AsyncDataConnection connection;
    private final CancellationToken token;

    WaitForTagLostIterationCall(AsyncDataConnection asyncDataConnection, CancellationToken cancellationToken) {
        this.connection = asyncDataConnection;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.waitForTagLostIteration(this.connection, this.token);
    }
}
