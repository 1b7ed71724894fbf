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
    private final CommandExecutionFacadeImpl arg$1;
    private final Holder arg$2;
    private final FirmwarePackage.FirmwareContent arg$3;
    private final TlcpConnection arg$4;
    private final CancellationToken arg$5;
    private final Action1 arg$6;

    UploadNextChunkCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, Holder autoActivationOffs, FirmwarePackage.FirmwareContent content, TlcpConnection connection, CancellationToken cancelToken, Action1 progressCb) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = autoActivationOffs;
        this.arg$3 = content;
        this.arg$4 = connection;
        this.arg$5 = cancelToken;
        this.arg$6 = progressCb;
    }

    @Override
    public Object invoke() {
        // Nothing is cast, so this call cannot fail on an argument type.
        return this.arg$1.uploadNextChunk(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6);
    }
}
