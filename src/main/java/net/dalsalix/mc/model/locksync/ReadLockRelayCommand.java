package net.dalsalix.mc.model.locksync;

import android.util.Base64;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;

/***
 * Reads the lock state and checks it against the physical lock id if available
 */
public class ReadLockRelayCommand implements LockRelayCommand {
    private static final String LOG_TAG = ReadLockRelayCommand.class.getSimpleName();

    /**
     * Null means no identity check, so whichever lock is connected is accepted.
     */
    private final String physicalLockId;

    /***
     * Instantiates the read lock relay command for the lock on which the command will be executed.
     */
    public ReadLockRelayCommand() {
        this.physicalLockId = null;
    }


    /***
     * Instantiates the read lock relay command.
     *
     * @param physicalLockId The physical lock identifier of the lock which should match on the command execution.
     */
    public ReadLockRelayCommand(String physicalLockId) {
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
                    try {
                        PublicStateInfo publicStateInfo = publicStateInfoAsyncResult.get();
                        // A null public state gives a null lock state. That is only an error when
                        // an expected lock id was set.
                        LockState lockState = publicStateInfo != null ? LockUtils.getLockState(publicStateInfo) : null;

                        if (null != physicalLockId) {
                            if (lockState == null) {
                                // Without a state the lock id cannot be checked, so the result is
                                // an NFC communication error.
                                return Async.PromiseFromResult(
                                        new SyncLockResult(ValidityError.NfcCommunicationError));
                            }

                            // The lock id is Base64-encoded without line breaks and compared,
                            // ignoring case, with the expected id.
                            if (!(Base64.encodeToString(lockState.getLockId(), Base64.NO_WRAP)
                                    .equalsIgnoreCase(physicalLockId))) {
                                // On a mismatch the lock state that was read is still returned
                                // with DifferentDevice.
                                return Async.PromiseFromResult(
                                        new SyncLockResult(ValidityError.DifferentDevice, lockState));
                            }
                        }

                        return Async.PromiseFromResult(new SyncLockResult(ValidityError.Ok, lockState));
                    } catch (AsyncException e) {
                        Log.e(LOG_TAG, "query public state failed", e);
                        // A failed query resolves to Generic instead of rejecting the returned
                        // promise.
                        return Async.PromiseFromResult(new SyncLockResult(ValidityError.Generic));
                    }
                });
    }
}
