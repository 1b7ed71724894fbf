package net.dalsalix.mc.model.locksync;

import java.io.Serializable;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;

/***
 * Interface for lock relay commands
 */
public interface LockRelayCommand extends Serializable {

    /***
     * Starts an asynchronous command
     *
     * @param commandExecutionFacade The command execution facade
     * @param tlcpConnection         The tlcp connection
     * @param tickUpdate             The progress callback
     * @param cancellationToken      The cancellation token
     * @return Returns a Promise which resolves SyncLockResult
     */
    Promise<SyncLockResult> startCommandAsync(
            CommandExecutionFacade commandExecutionFacade,
            TlcpConnection tlcpConnection,
            Action1<Float, RuntimeException> tickUpdate,
            CancellationToken cancellationToken);
}
