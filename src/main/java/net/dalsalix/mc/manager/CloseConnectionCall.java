package net.dalsalix.mc.manager;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred step that needs only the data connection. No cancellation token is captured here.
 */
final class CloseConnectionCall implements Func {
    private final AsyncDataConnection connection;

    CloseConnectionCall(AsyncDataConnection asyncDataConnection) {
        this.connection = asyncDataConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeConnection(this.connection);
    }
}
