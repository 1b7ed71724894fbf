/*
 * Binds a lock to an owner account through the command execution facade, then returns a
 * SyncLockResult with the bind error code and the lock state. A failed bind ends at once and takes
 * its lock state from the connection's session. A successful bind runs three more steps on the UI
 * thread in order: deactivate admin mode, sync the lock online, and query the public state.
 * Failures in the first two are logged and skipped. A failed state query falls back to the
 * session. Progress is split between the bind call and the online sync.
 */
package net.dalsalix.mc.model.locksync;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Progress;

/***
 * Binds the lock to an owner account
 */
public class BindLockRelayCommand implements LockRelayCommand {
    private static final String LOG_TAG = BindLockRelayCommand.class.getSimpleName();

    /**
     * Passed to bindLockAsync as the owner account; final because the command is Serializable and
     * built once per request.
     */
    private final String ownerAccountId;
    /**
     * Passed straight through as the force flag of bindLockAsync.
     */
    private final boolean force;

    /***
     * Instantiates the bind lock relay command.
     *
     * @param ownerAccountId The owner account id.
     * @param force          Whether to force the binding.
     */
    public BindLockRelayCommand(String ownerAccountId, boolean force) {
        this.ownerAccountId = ownerAccountId;
        this.force = force;
    }

    /***
     * Starts an asynchronous command
     *
     * @param commandExecutionFacade The command execution facade
     * @param tlcpConnection         The tlcp connection
     * @param tickUpdate             The progress callback
     * @param cancellationToken      The cancellation token
     * @return Returns a Promise which resolves SyncLockResult
     */
    @Override
    public Promise<SyncLockResult> startCommandAsync(
            CommandExecutionFacade commandExecutionFacade,
            TlcpConnection tlcpConnection,
            Action1<Float, RuntimeException> tickUpdate,
            CancellationToken cancellationToken) {
        // The total scale is 2.0, so each of the two child(1.0f) steps (bind and online sync)
        // reports into one share of the overall progress.
        Progress rootProgress = Progress.createScaled(tickUpdate, 2.0f);
        // The bind runs first; every later step chains on its SyncLockCommandResult, on the UI
        // thread.
        return Async.firstAsync(() -> commandExecutionFacade.bindLockAsync(
                this.ownerAccountId,
                tlcpConnection,
                this.force,
                30000,
                rootProgress.child(1.0f),
                cancellationToken))
                .continueAsyncOnUi(syncLockCommandResult -> {

                    // A bind error skips deactivation and sync. No public state has been queried
                    // at this point, so the lock state comes from the session.
                    if (syncLockCommandResult.getErrorCode() != ValidityError.Ok) {
                        return Async.PromiseFromResult(
                                new SyncLockResult(
                                        syncLockCommandResult.getErrorCode(),
                                        LockUtils.getLockState(tlcpConnection.getSession())));
                    } else {
                        // From here the bind has succeeded, so everything after it only refreshes
                        // state. Its own errors never turn the result into a failure.
                        return Async
                                .firstAsync(() -> commandExecutionFacade
                                        .deactivateAdminModeAsync(
                                                tlcpConnection,
                                                cancellationToken))
                                .continueAsyncOnUi(deactivateResult -> commandExecutionFacade
                                        .syncLockOnlineAsync(
                                                tlcpConnection,
                                                30000,
                                                rootProgress.child(1.0f),
                                                cancellationToken))
                                .catchOnUi(ex -> {
                                    // Ignore errors here, the binding was already performed.
                                    Log.w(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", ex);
                                    // Returning null lets the chain go on to the state query. The
                                    // null syncResult is never read.
                                    return null;
                                })
                                .continueAsyncOnUi(syncResult -> commandExecutionFacade
                                        .queryPublicStateAsync(
                                                tlcpConnection,
                                                cancellationToken))
                                .continueOnUiWithAsyncResult(asyncResult -> {
                                    // Forces progress to complete even if the sync step failed and
                                    // never reported its share.
                                    tickUpdate.invoke(1.0f);
                                    LockState lockState;

                                    // get() throws if the state query failed, and the session's
                                    // lock state is used instead.
                                    try {
                                        lockState = LockUtils.getLockState(asyncResult.get());
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                        lockState = LockUtils.getLockState(tlcpConnection.getSession());
                                    }

                                    // Reports the bind's code, always Ok on this path, not the
                                    // sync outcome.
                                    return new SyncLockResult(syncLockCommandResult.getErrorCode(), lockState);
                                });
                    }
                });
    }
}
