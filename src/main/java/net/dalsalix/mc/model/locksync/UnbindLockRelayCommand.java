/*
 * Unbinds a lock over the given connection as a chain of promise steps continued on the UI thread,
 * yielding a SyncLockResult. An online sync runs first and its failure is ignored; then an online
 * unbind runs, and a non-Ok code or any error switches to a local unbind, with the original online
 * error propagating only if that also fails. After an Ok unbind, admin mode is deactivated
 * (failure again ignored) and the public state is queried to derive the reported lock state,
 * falling back to the session. Every step shares the same connection and cancellation token.
 */
package net.dalsalix.mc.model.locksync;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Progress;

public class UnbindLockRelayCommand implements LockRelayCommand
{

    private static final String LOG_TAG = UnbindLockRelayCommand.class.getSimpleName();

    @Override
    public Promise<SyncLockResult> startCommandAsync(
            final CommandExecutionFacade commandExecutionFacade,
            final TlcpConnection connection,
            final Action1<Float, RuntimeException> progress,
            final CancellationToken cancellationToken)
    {
        // Progress is scaled to two units; the sync and the online unbind each get a child of one
        // unit.
        final Progress rootProgress = Progress.createScaled(progress, 2);
        return commandExecutionFacade.syncLockOnlineAsync(
                connection,
                60000,
                rootProgress.child(1f),
                cancellationToken)
                .catchOnUi((syncError) -> {
                    // Returning null turns a sync failure into a normal value, so the chain still
                    // reaches the unbind step.
                    Log.w(LOG_TAG, "Couldn't sync lock prior to unbinding. Skipping syncing.", syncError);
                    return null;
                })
                .continueAsyncOnUi((syncResult) -> commandExecutionFacade.unbindLockOnlineAsync(
                        connection,
                        30000,
                        rootProgress.child(1f),
                        cancellationToken))
                .continueOnUi((unbindResult) ->
                {
                    if (unbindResult.getErrorCode() != ValidityError.Ok)
                    {
                        // A non-Ok code becomes an exception so the offline fallback below handles
                        // it; a null code is reported as Generic.
                        throw new TkException((unbindResult.getErrorCode() == null ? ValidityError.Generic : unbindResult.getErrorCode()).toString());
                    }
                    return unbindResult;
                })
                .catchAsyncOnUi((onlineError) ->
                {
                    // Couldn't unbind lock online -> offline.
                    Log.w(LOG_TAG, "Couldn't unbind lock online. Trying offline.", onlineError);
                    // Any failure of the online unbind, including the exception thrown above,
                    // falls back to a local unbind on the same connection.
                    Promise<CommandResult> unBindLockLocalPromise = commandExecutionFacade.unbindLockLocalAsync(
                            connection,
                            cancellationToken);
                    return unBindLockLocalPromise.continueOnUiWithAsyncResult((offlineResult) ->
                    {
                        CommandResult cr = null;
                        try
                        {
                            cr = offlineResult.get();
                        }
                        catch (final AsyncException ex)
                        {
                            // The offline error is only logged; cr stays null, which leads to
                            // rethrowing the online error.
                            Log.e(LOG_TAG, "Couldn't unbind lock offline: ", ex);
                        }
                        if (cr != null && cr.getCommandResultCode() == CommandResult.CommandResultCode.Ok)
                        {
                            return new SyncLockCommandResult(ValidityError.Ok);
                        }
                        else
                        {
                            // Unbinding offline failed - throw up.
                            throw onlineError;
                        }
                    });
                })
                .continueAsyncOnUi((unbindResult) ->
                {
                    // A non-Ok unbind skips admin-mode deactivation and reports the lock state
                    // read from the session.
                    if (unbindResult.getErrorCode() != ValidityError.Ok)
                    {
                        return Async.PromiseFromResult(
                                new SyncLockResult(unbindResult.getErrorCode(), LockUtils.getLockState(connection.getSession())));
                    }
                    return commandExecutionFacade.deactivateAdminModeAsync(connection, cancellationToken)
                            .catchOnUi((error) ->
                            {
                                // Deactivation failure is swallowed like the sync failure, so the
                                // public-state query still runs.
                                Log.w(LOG_TAG, "Couldn't deactivate admin mode and sync after binding.", error);
                                return null;
                            })
                            .continueAsyncOnUi(commandResult -> commandExecutionFacade.queryPublicStateAsync(connection, cancellationToken))
                            .continueOnUiWithAsyncResult((publicStateResult) -> {
                                LockState lockState;
                                try
                                {
                                    PublicStateInfo stateInfo = publicStateResult.get();
                                    // On success the lock state comes from the freshly queried
                                    // public state.
                                    lockState = LockUtils.getLockState(stateInfo);
                                }
                                catch (final Exception exception)
                                {
                                    Log.w(LOG_TAG, "invoke: Couldn't query public state. use session for lockstate", exception);
                                    // If the query fails, the state cached in the session is used
                                    // instead, so a result is still produced.
                                    lockState = LockUtils.getLockState(connection.getSession());
                                }
                                // Full progress is reported explicitly before the final result is
                                // returned.
                                progress.invoke(1F);
                                return new SyncLockResult(unbindResult.getErrorCode(), lockState);
                            });
                    }
                );
	}
}
