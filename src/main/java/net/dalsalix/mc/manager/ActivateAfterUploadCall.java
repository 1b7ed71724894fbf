package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;

/**
 * Func1 that forwards the captured callback, content, activate flag, connection, state and token
 * to a facade instance method. The call argument comes last.
 */
final class ActivateAfterUploadCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final Action1 onUploadProgress;
    private final FirmwarePackage.FirmwareContent fwContent;
    private final boolean activate;
    private final TlcpConnection connection;
    private final PublicState currentPublicState;
    private final CancellationToken cancellationToken;

    ActivateAfterUploadCall(CommandExecutionFacadeImpl facade, Action1 onUploadProgress, FirmwarePackage.FirmwareContent fwContent, boolean activate, TlcpConnection connection, PublicState currentPublicState, CancellationToken cancellationToken) {
        this.facade = facade;
        this.onUploadProgress = onUploadProgress;
        this.fwContent = fwContent;
        // The flag is a primitive copied at construction, so later changes to the caller's
        // variable are never seen here.
        this.activate = activate;
        this.connection = connection;
        this.currentPublicState = currentPublicState;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public Object invoke(Object obj) {
        // Arguments keep constructor order. Any non-null, non-Void argument fails the cast.
        return this.facade.activateAfterUpload(this.onUploadProgress, this.fwContent, this.activate, this.connection, this.currentPublicState, this.cancellationToken, (Void) obj);
    }
}
