package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func;

/**
 * Deferred online sync step. The Integer stays boxed and is passed as is, so a null hint reaches
 * the facade unchanged instead of failing here. Nothing runs until invoke.
 */
final class RelaySyncLockCall implements Func {
    private final CommandExecutionFacadeImpl facade;
    private final TlcpConnection connection;
    private final String hint;
    private final Integer timeout;
    private final Action1 onUploadProgress;
    private final CancellationToken token;

    RelaySyncLockCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, String hint, Integer timeout, Action1 onUploadProgress, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.hint = hint;
        this.timeout = timeout;
        this.onUploadProgress = onUploadProgress;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke() {
        return this.facade.relaySyncLock(this.connection, this.hint, this.timeout, this.onUploadProgress, this.token);
    }
}
