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
    private final String text;
    private final Integer number;
    private final Action1 action;
    private final CancellationToken token;

    RelaySyncLockCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, TlcpConnection tlcpConnection, String str, Integer num, Action1 action1, CancellationToken cancellationToken) {
        this.facade = commandExecutionFacadeImpl;
        this.connection = tlcpConnection;
        this.text = str;
        this.number = num;
        this.action = action1;
        this.token = cancellationToken;
    }

    @Override
    public Object invoke() {
        return this.facade.relaySyncLock(this.connection, this.text, this.number, this.action, this.token);
    }
}
