package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Holder;

/**
 * Func taking no argument. The captured holder, content, connection, token and callback go to a
 * facade instance method in that order.
 */
final class UploadNextChunkCall implements Func {
    private final CommandExecutionFacadeImpl facade;
    private final Holder autoActivationOffs;
    private final FirmwarePackage.FirmwareContent content;
    private final TlcpConnection connection;
    private final CancellationToken cancelToken;
    private final Action1 progressCb;

    UploadNextChunkCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, Holder autoActivationOffs, FirmwarePackage.FirmwareContent content, TlcpConnection connection, CancellationToken cancelToken, Action1 progressCb) {
        this.facade = commandExecutionFacadeImpl;
        this.autoActivationOffs = autoActivationOffs;
        this.content = content;
        this.connection = connection;
        this.cancelToken = cancelToken;
        this.progressCb = progressCb;
    }

    @Override
    public Object invoke() {
        // Nothing is cast, so this call cannot fail on an argument type.
        return this.facade.uploadNextChunk(this.autoActivationOffs, this.content, this.connection, this.cancelToken, this.progressCb);
    }
}
