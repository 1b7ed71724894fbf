package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Func1;

/**
 * Step that follows a Void result. Void has no instances, so the argument is always null, and any
 * non-null value fails the cast. Connection, record and token come from construction.
 */
final class TransceiveRecordCall implements Func1 {
    private final TlcpConnection connection;
    private final TapkeyRecord record;
    private final CancellationToken token;

    TransceiveRecordCall(TlcpConnection tlcpConnection, TapkeyRecord tapkeyRecord, CancellationToken cancellationToken) {
        this.connection = tlcpConnection;
        this.record = tapkeyRecord;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.transceiveRecord(this.connection, this.record, this.token, (Void) obj);
    }
}
