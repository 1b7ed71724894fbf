package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;

/**
 * Func1 that forwards the captured callback, content, recovery flag, connection, state and token
 * to a facade instance method. The call argument comes last.
 */
final class ActivateAfterUploadCall implements Func1 {
    private final CommandExecutionFacadeImpl arg$1;
    private final Action1 arg$2;
    private final FirmwarePackage.FirmwareContent arg$3;
    private final boolean arg$4;
    private final TlcpConnection arg$5;
    private final PublicState arg$6;
    private final CancellationToken arg$7;

    ActivateAfterUploadCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, Action1 progressCb, FirmwarePackage.FirmwareContent content, boolean isRecovery, TlcpConnection connection, PublicState dt, CancellationToken cancelToken) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = progressCb;
        this.arg$3 = content;
        // The flag is a primitive copied at construction, so later changes to the caller's
        // variable are never seen here.
        this.arg$4 = isRecovery;
        this.arg$5 = connection;
        this.arg$6 = dt;
        this.arg$7 = cancelToken;
    }

    @Override
    public Object invoke(Object obj) {
        // Arguments keep constructor order. Any non-null, non-Void argument fails the cast.
        return this.arg$1.activateAfterUpload(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, this.arg$7, (Void) obj);
    }
}
