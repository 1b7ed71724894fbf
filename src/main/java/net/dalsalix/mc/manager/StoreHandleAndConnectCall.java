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
    private final Holder arg$1;
    private final TlcpConnection arg$2;
    private final CancellationToken arg$3;

    StoreHandleAndConnectCall(Holder mutexHandle, TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        this.arg$1 = mutexHandle;
        this.arg$2 = tlcpConnection;
        this.arg$3 = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        // A non-null argument that is not a Handle throws ClassCastException.
        return CommandExecutionFacadeImpl.storeHandleAndConnect(this.arg$1, this.arg$2, this.arg$3, (AsyncMutex.Handle) obj);
    }
}
