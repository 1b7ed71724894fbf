package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

/**
 * Func1 with the same captures as UploadNextChunkCall, but it also receives a call argument. The order
 * passed is holder, content, connection, token, callback, then the Void argument.
 */
final class LoopFirmwareChunksCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final Holder autoActivationOffs;
    private final FirmwarePackage.FirmwareContent content;
    private final TlcpConnection connection;
    private final CancellationToken cancelToken;
    private final Action1 progressCb;

    LoopFirmwareChunksCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, Holder autoActivationOffs, FirmwarePackage.FirmwareContent content, TlcpConnection connection, CancellationToken cancelToken, Action1 progressCb) {
        this.facade = commandExecutionFacadeImpl;
        this.autoActivationOffs = autoActivationOffs;
        this.content = content;
        this.connection = connection;
        this.cancelToken = cancelToken;
        this.progressCb = progressCb;
    }

    @Override
    public Object invoke(Object obj) {
        // Any non-null argument other than a Void throws ClassCastException here.
        return this.facade.loopFirmwareChunks(this.autoActivationOffs, this.content, this.connection, this.cancelToken, this.progressCb, (Void) obj);
    }
}
