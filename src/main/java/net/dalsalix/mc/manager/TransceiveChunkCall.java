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
    private final TlcpConnection arg$1;
    private final TapkeyRecord arg$2;
    private final CancellationToken arg$3;

    TransceiveChunkCall(TlcpConnection tlcpConnection, TapkeyRecord tapkeyRecord, CancellationToken cancellationToken) {
        this.arg$1 = tlcpConnection;
        this.arg$2 = tapkeyRecord;
        this.arg$3 = cancellationToken;
    }

    @Override
    public Object invoke() {
        return CommandExecutionFacadeImpl.transceiveChunk(this.arg$1, this.arg$2, this.arg$3);
    }
}
