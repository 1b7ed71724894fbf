package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

/**
 * Static target. The argument is cast to an AsyncMutex.Handle and passed after the captured
 * holder, connection and token.
 */
final class StoreHandleAndConnectCall implements Func1 {
    private final Holder mutexHandle;
    private final TlcpConnection tlcpConnection;
    private final CancellationToken cancellationToken;

    StoreHandleAndConnectCall(Holder mutexHandle, TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        this.mutexHandle = mutexHandle;
        this.tlcpConnection = tlcpConnection;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        // A non-null argument that is not a Handle throws ClassCastException.
        return CommandExecutionFacadeImpl.storeHandleAndConnect(this.mutexHandle, this.tlcpConnection, this.cancellationToken, (AsyncMutex.Handle) obj);
    }
}
