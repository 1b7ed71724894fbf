/*
 * Syncs a lock online and returns a SyncLockResult with the sync's error code and a fresh lock
 * state. It first queries the public state. When a physical lock id was given, it checks that the
 * connected lock matches and stops with an error if it does not. After the sync it queries the
 * public state again, falling back to the session's lock state if that query fails. All
 * continuations run on the UI thread.
 */
package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;

/***
 * Syncs the lock online
 */
public class SyncLockRelayCommand implements LockRelayCommand {
    private static final String LOG_TAG = SyncLockRelayCommand.class.getSimpleName();

    /**
     * Null means any connected lock is accepted and the id check is skipped.
     */
    private final String physicalLockId;

    /***
     * Instantiates sync lock relay command for lock on which the command will
     * be executed.
     */
    public SyncLockRelayCommand() {
        this.physicalLockId = null;
    }

    /***
     * Instantiates the sync lock relay command.
     *
     * @param physicalLockId The physical lock identifier of the lock which should match on the command execution.
     */
    public SyncLockRelayCommand(String physicalLockId) {
        this.physicalLockId = physicalLockId;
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
        return commandExecutionFacade.queryPublicStateAsync(
                tlcpConnection,
                cancellationToken)
                .continueAsyncOnUiWithAsyncResult(publicStateInfoAsyncResult -> {
                    PublicStateInfo publicStateInfo = publicStateInfoAsyncResult.get();
                    // A null PublicStateInfo leaves publicState null, which fails only when an id
                    // check is required.
                    PublicState publicState = publicStateInfo != null ? publicStateInfo.getPublicState() : null;

                    if (null != physicalLockId) {
                        // The id cannot be checked without a state, so this is reported as a
                        // communication error.
                        if (publicState == null) {
                            return Async.PromiseFromResult(
                                    new SyncLockResult(ValidityError.NfcCommunicationError));
                        }

                        // Compares the lock id's Base64 text without line breaks, ignoring case.
                        // For example, id bytes {0x01, 0x02} encode to "AQI=".
                        if (!(Base64.encodeToString(publicState.getId(), Base64.NO_WRAP)
                                .equalsIgnoreCase(physicalLockId))) {
                            // On a mismatch nothing is synced, and the lock state from the first
                            // query is returned with the error.
                            return Async.PromiseFromResult(
                                    new SyncLockResult(ValidityError.DifferentDevice,
                                            LockUtils.getLockState(publicStateInfo)));
                        }
                    }

                    // The caller's progress callback goes straight to the sync, without scaling.
                    return commandExecutionFacade.syncLockOnlineAsync(
                            tlcpConnection,
                            null,
                            tickUpdate,
                            cancellationToken)
                            .<SyncLockResult>continueAsyncOnUi(syncLockCommandResult -> commandExecutionFacade.queryPublicStateAsync(
                                    tlcpConnection,
                                    cancellationToken).continueOnUiWithAsyncResult(asyncResult -> {
                                        LockState lockState;

                                        // If the second query failed, get() throws, and the lock
                                        // state is taken from the session.
                                        try {
                                            lockState = LockUtils.getLockState(asyncResult.get());
                                        } catch (Exception e) {
                                            Log.w(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", e);
                                            lockState = LockUtils.getLockState(tlcpConnection.getSession());
                                        }

                                        // The result carries the sync's error code, whatever the
                                        // state query's outcome.
                                        return new SyncLockResult(syncLockCommandResult.getErrorCode(), lockState);
                                    }));
                });
    }
}
