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
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final CancellationToken cancelToken;
    private final Holder autoActivationOffs;
    private final FirmwarePackage.FirmwareContent content;
    private final Action1 progressCb;

    TransferFirmwareChunksCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection connection, CancellationToken cancelToken, Holder autoActivationOffs, FirmwarePackage.FirmwareContent content, Action1 progressCb) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = connection;
        this.cancelToken = cancelToken;
        this.autoActivationOffs = autoActivationOffs;
        this.content = content;
        this.progressCb = progressCb;
    }

    @Override
    public Object invoke(Object obj) {
        // Only null or a Void passes the cast. Any other argument throws ClassCastException before
        // the facade is reached.
        return this.facade.transferFirmwareChunks(this.connection, this.cancelToken, this.autoActivationOffs, this.content, this.progressCb, (Void) obj);
    }
}
