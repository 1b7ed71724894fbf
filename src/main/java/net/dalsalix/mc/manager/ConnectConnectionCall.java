package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred step over the data connection and token. Each invoke calls the static helper anew, so
 * invoking twice runs it twice.
 */
final class ConnectConnectionCall implements Func {
    private final AsyncDataConnection connection;
    private final CancellationToken token;

    ConnectConnectionCall(AsyncDataConnection asyncDataConnection, CancellationToken cancellationToken) {
        this.connection = asyncDataConnection;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.connectConnection(this.connection, this.token);
    }
}
