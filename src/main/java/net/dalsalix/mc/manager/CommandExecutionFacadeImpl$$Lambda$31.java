package net.dalsalix.mc.manager;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred step that needs only the data connection. No cancellation token is captured here.
 */
final class CommandExecutionFacadeImpl$$Lambda$31 implements Func {
    private final AsyncDataConnection connection;

    CommandExecutionFacadeImpl$$Lambda$31(AsyncDataConnection asyncDataConnection) {
        this.connection = asyncDataConnection;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.closeConnection(this.connection);
    }
}
