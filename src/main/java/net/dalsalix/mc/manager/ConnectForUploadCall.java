package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func1;

/**
 * Captures no facade instance, because the target is static. Only the connection and token travel
 * with it.
 */
final class ConnectForUploadCall implements Func1 {
    private final TlcpConnection tlcpConnection;
    private final CancellationToken cancellationToken;

    ConnectForUploadCall(TlcpConnection tlcpConnection, CancellationToken cancellationToken) {
        this.tlcpConnection = tlcpConnection;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        // Argument must be null or a Void, or the cast throws.
        return CommandExecutionFacadeImpl.connectForUpload(this.tlcpConnection, this.cancellationToken, (Void) obj);
    }
}
