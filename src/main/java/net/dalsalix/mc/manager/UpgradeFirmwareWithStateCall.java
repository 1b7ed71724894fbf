package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;

/**
 * Continues the firmware upgrade once a PublicState is available. The holder and action are shared
 * by reference, so any change made through them reaches whoever created this step. The boolean is
 * fixed at construction.
 */
final class UpgradeFirmwareWithStateCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final FirmwarePackage.FirmwareContent content;
    private final CancellationToken token;
    private final Holder autoActivationOffs;
    private final Action1 onUploadProgress;
    private final boolean activate;

    UpgradeFirmwareWithStateCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, FirmwarePackage.FirmwareContent firmwareContent, CancellationToken cancellationToken, Holder autoActivationOffs, Action1 onUploadProgress, boolean activate) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.content = firmwareContent;
        this.token = cancellationToken;
        this.autoActivationOffs = autoActivationOffs;
        this.onUploadProgress = onUploadProgress;
        this.activate = activate;
    }

    @Override
    public Object invoke(Object obj) {
        return this.facade.upgradeFirmwareWithState(this.connection, this.content, this.token, this.autoActivationOffs, this.onUploadProgress, this.activate, (PublicState) obj);
    }
}
