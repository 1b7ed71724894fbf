package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Func;

/**
 * Static target, so no facade instance is held. The captured connection, record and token are
 * passed in constructor order.
 */
final class TransceiveChunkCall implements Func {
    private final TlcpConnection tlcpConnection;
    private final TapkeyRecord tapkeyRecord;
    private final CancellationToken cancellationToken;

    TransceiveChunkCall(TlcpConnection tlcpConnection, TapkeyRecord tapkeyRecord, CancellationToken cancellationToken) {
        this.tlcpConnection = tlcpConnection;
        this.tapkeyRecord = tapkeyRecord;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.transceiveChunk(this.tlcpConnection, this.tapkeyRecord, this.cancellationToken);
    }
}
