package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

/**
 * Func1 that forwards the captured connection, token, offset holder, content and callback to a
 * facade instance method. The call argument comes last, cast to Void.
 */
final class TransferFirmwareChunksCall implements Func1 {
    private final CommandExecutionFacadeImpl arg$1;
    private final TlcpConnection arg$2;
    private final CancellationToken arg$3;
    private final Holder arg$4;
    private final FirmwarePackage.FirmwareContent arg$5;
    private final Action1 arg$6;

    TransferFirmwareChunksCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection connection, CancellationToken cancelToken, Holder autoActivationOffs, FirmwarePackage.FirmwareContent content, Action1 progressCb) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = connection;
        this.arg$3 = cancelToken;
        this.arg$4 = autoActivationOffs;
        this.arg$5 = content;
        this.arg$6 = progressCb;
    }

    @Override
    public Object invoke(Object obj) {
        // Only null or a Void passes the cast. Any other argument throws ClassCastException before
        // the facade is reached.
        return this.arg$1.transferFirmwareChunks(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (Void) obj);
    }
}
