package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Func1;

/**
 * Follows a Void-typed step, so the argument is always null and signals completion only.
 * Connection and token come from construction.
 */
final class ReceiveFromConnectionCall implements Func1 {
    private final AsyncDataConnection connection;
    private final CancellationToken token;

    ReceiveFromConnectionCall(AsyncDataConnection asyncDataConnection, CancellationToken cancellationToken) {
        this.connection = asyncDataConnection;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.receiveFromConnection(this.connection, this.token, (Void) obj);
    }
}
