package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred firmware step bound to one PublicState and one firmware content. It uses the state
 * captured at construction, so a newer state read later is not seen by this call.
 */
final class PrepareUploadCall implements Func {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final PublicState state;
    private final FirmwarePackage.FirmwareContent content;
    private final CancellationToken token;

    PrepareUploadCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, PublicState publicState, FirmwarePackage.FirmwareContent firmwareContent, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.state = publicState;
        this.content = firmwareContent;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke() {
        return this.facade.prepareUpload(this.connection, this.state, this.content, this.token);
    }
}
