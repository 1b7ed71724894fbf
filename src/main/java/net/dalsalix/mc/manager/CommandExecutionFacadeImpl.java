/*
 * Runs commands against a lock reached through a TlcpConnection and turns their outcomes into
 * result objects. Signed commands go through CommandProtocolManager with crypt-artifact providers,
 * after a server time sync when the lock clock is far off. Unsigned commands are sent as a single
 * record. Bind, unbind and online sync are relayed to server URIs, and firmware is uploaded in
 * chunks. Each step is chained as Promise continuations that run on the UI side. Pass-through
 * records gathered during execution are forwarded to PassThroughManager, keyed by the Base64 form
 * of the lock id, and each command's outcome and duration go to analytics.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.concurrent.AsyncMutex;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.relay.DataConnectionRelay;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.Constants;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.codec.TlcpReader;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.AbstractExecuteCustomCommandCommand;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;
import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.KeyValuePair;
import net.dalsalix.mc.utils.LockUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.NdefConnection;

/**
 * All fields are final and set once by the constructor. Per-call state lives in local lists and
 * Holder objects that the chained lambdas capture, so two concurrent calls share no mutable data
 * through the instance.
 */
public class CommandExecutionFacadeImpl implements CommandExecutionFacade {
    private final static String TAG = CommandExecutionFacadeImpl.class.getName();
    /**
     * Read only in triggerLockAsync, where it supplies the unlock duration sent to newer locks.
     */
    private final PreferencesManager preferencesManager;
    private final CommandProtocolManager commandProtocolManager;
    private final PassThroughManager passThroughManager;
    private final UriFactory uriFactory;
    /**
     * Read only in toPublicStateInfo, which stamps each freshly queried public state with the
     * server time.
     */
    private final ServerClock serverClock;
    /**
     * Forwards the lock's raw message connection to a server URI for online sync, bind and unbind,
     * and returns the server's reply string.
     */
    private final DataConnectionRelay dataConnectionRelay;
    /**
     * May be null. Every use in this class checks for null first, so a missing analytics manager
     * only disables logging.
     */
    private final AnalyticsManager analyticsManager;
    /**
     * Used only to report, in the analytics events, whether the device is showing its lock screen.
     */
    private final DeviceManager deviceManager;
    /**
     * Used only in buildCommandResult, to look up the lock type for analytics from the lock id in
     * the public state.
     */
    private final KeyManager keyManager;

    public CommandExecutionFacadeImpl(
            DeviceManager deviceManager,
            AnalyticsManager analyticsManager,
            PreferencesManager preferencesManager,
            CommandProtocolManager commandProtocolManager,
            PassThroughManager passThroughManager,
            UriFactory uriFactory,
            ServerClock serverClock,
            DataConnectionRelay dataConnectionRelay,
            KeyManager keyManager) {
        this.deviceManager = deviceManager;
        this.analyticsManager = analyticsManager;
        this.preferencesManager = preferencesManager;
        this.commandProtocolManager = commandProtocolManager;
        this.passThroughManager = passThroughManager;
        this.uriFactory = uriFactory;
        this.serverClock = serverClock;
        this.dataConnectionRelay = dataConnectionRelay;
        this.keyManager = keyManager;
    }

    /**
     * The command is built lazily from the session, because the unlock duration it carries depends
     * on the lock's protocol version. It is signed through the default crypt-artifact providers
     * and logged under the suffix "tl".
     */
    @Override
    public Promise<CommandResult> triggerLockAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {
        // Build a command object to be executed within our session.
        Func1<Session, Command, RuntimeException> getCommand = new Func1<Session, Command, RuntimeException>() {
            @Override
            public Command invoke(Session session) {
                // Stays null unless the version check below passes. A missing session or public
                // state therefore also yields a command without a duration.
                Integer lockDuration = null;

                // If lock version >=17, send the configured unlock duration.
                if (session != null && session.getPublicState() != null && session.getPublicState().getProtocolVersion() >= 17) {
                    lockDuration = CommandExecutionFacadeImpl.this.preferencesManager.getUnlockDuration();
                }

                // Build and return the command.
                return new TriggerLockCommand(null, lockDuration);
            }
        };

        // Execute the command.
        return executeCommandAsync(
                connection,
                getCommand,
                "tl",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Adapts a ready-made command to the session-based overload by wrapping it in a function that
     * ignores the session and always returns the same instance.
     */
    private Promise<CommandResult> executeCommandAsync(
            final TlcpConnection connection,
            Command command,
            String loggingScopeSuffix,
            List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken cancellationToken) {
        return executeCommandAsync(
                connection,
                new Func1<Session, Command, RuntimeException>() {
                    @Override
                    public Command invoke(Session session) {
                        return command;
                    }
                },
                loggingScopeSuffix,
                cryptArtifactsProviders,
                cancellationToken);
    }

    /**
     * The start time is taken before any lock I/O, so the measured duration includes the optional
     * time sync. Because buildCommandResult is attached with the AsyncResult variant, it runs on
     * success and on failure alike, and it logs analytics either way.
     */
    private Promise<CommandResult> executeCommandAsync(
            final TlcpConnection connection,
            Func1<Session, Command, RuntimeException> getCommand,
            final String loggingScopeSuffix,
            List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
            final CancellationToken cancellationToken) {
        // Start measurement of the command's execution time.
        final long executionBeginTime = System.currentTimeMillis();

        // Set up the flow for execution.
        return executeCommandAsyncInner(connection, getCommand, cryptArtifactsProviders, cancellationToken)
                .continueOnUiWithAsyncResult(result -> buildCommandResult(connection, executionBeginTime, loggingScopeSuffix, result));
    }

    /**
     * Validates the connection and protocol version, may first sync the lock clock with the
     * server, then executes the command through CommandProtocolManager. Errors wrapping an
     * NfcProcessException become a CommandResult with that exception's code. Any other error is
     * passed on to the caller.
     */
    private Promise<CommandResult> executeCommandAsyncInner(
            final TlcpConnection lockNdef,
            Func1<Session, Command, RuntimeException> getCommand,
            final List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders,
            final CancellationToken cancellationToken) {
        Log.i(TAG, "Starting command execution.");

        // Without a connection there is no session to read, so the result carries UnknownTagType,
        // false for the unauthenticated flag, and null for the times and the public state.
        if (lockNdef == null) {
            return Async.PromiseFromResult(new CommandResult(
                    false,
                    null,
                    null,
                    CommandResult.CommandResultCode.UnknownTagType,
                    null,
                    null,
                    null));
        }

        final Session session = lockNdef.getSession();
        // Lock mode 1 sets the unauthenticated flag. It is copied into every CommandResult built
        // here and turns off the time sync below.
        boolean unauthenticated = session.getPublicState().getLockMode() == 1;

        // verify the minimum allowed protocol version. We refuse to interact with lock's having a too old protocol.
        if (session.getPublicState().getProtocolVersion() < Constants.SUPPORTED_FW_VERSION_FROM) {
            return Async.PromiseFromResult(new CommandResult(
                    unauthenticated,
                    session.getPublicState().getNow().toDate(),
                    session.getInitiatedTime(),
                    CommandResult.CommandResultCode.LockVersionTooOld,
                    null,
                    null,
                    session.getPublicState()));
        }

        // verify the maximum allowed protocol version. We refuse to interact with lock's having a too new protocol.
        if (session.getPublicState().getProtocolVersion() > Constants.SUPPORTED_FW_VERSION_UNTIL_INCL) {
            return Async.PromiseFromResult(new CommandResult(
                    unauthenticated,
                    session.getPublicState().getNow().toDate(),
                    session.getInitiatedTime(),
                    CommandResult.CommandResultCode.LockVersionTooYoung,
                    null,
                    null,
                    session.getPublicState()));
        }

        // Get the time deviation between the lock's time and the server time.
        Long timeDeviation = Math.abs(getLockTimeDeviation(session));

        // make sure the lock's time is not too far off. We try to correct it here.
        final Promise<Void> timeSyncPromise;
        // Sync only when the drift exceeds 60000 ms (one minute) and the lock speaks protocol 16
        // or later. With the 90000 example above, a signed lock on protocol 16 would be synced.
        if (!unauthenticated && (timeDeviation > 60000L) && (session.getPublicState().getProtocolVersion() >= 16)) {
            // calculate the timeout for the time correction.
            int timeCorrectionTimeout =
                    (timeDeviation > 600000L) // if the offset is pretty large ...
                            ? 30000
                            : 2000;

            // Try to sync the lock's time with the server time.
            timeSyncPromise =
                    this.syncLockOnlineWithHintAsync(
                            lockNdef,
                            timeCorrectionTimeout,
                            "time",
                            new Action1<Float, RuntimeException>() {
                                @Override
                                public void invoke(Float progress) {
                                    // Do nothing here.
                                }
                            },
                            cancellationToken)

                            .continueAsyncOnUiWithAsyncResult(new Func1<AsyncResult<? extends SyncLockCommandResult>, Promise<Void>, Exception>() {
                                @Override
                                public Promise<Void> invoke(AsyncResult<? extends SyncLockCommandResult> syncLockResultResult) {
                                    // Evaluate the result from online-synchronizing the lock's time with the server.
                                    try {
                                        // Rethrows any relay failure. Catching and only logging it
                                        // keeps the chain going, so the public state is still
                                        // re-queried and the command is still attempted.
                                        syncLockResultResult.get();
                                    } catch (Exception ex) {
                                        Log.w(TAG, "Couldn't sync lock with server.", ex);
                                    }

                                    // Query the public state again to update the view of the lock's state.
                                    return queryPublicStateAsync(lockNdef, cancellationToken).asVoid();
                                }
                            })

                            .continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Void>, Void, Exception>() {
                                @Override
                                public Void invoke(AsyncResult<? extends Void> timeSyncResult) {
                                    // Errors from querying the public state are only logged.
                                    try {
                                        // Failures of the re-query are logged here as well.
                                        // timeSyncPromise therefore completes normally whether or
                                        // not syncing or re-querying worked.
                                        timeSyncResult.get();
                                    } catch (Exception ex) {
                                        Log.w(TAG, "Couldn't sync lock with server.", ex);
                                    }

                                    return null;
                                }
                            });
        } else {
            // No time correction in admin mode, for older locks, or if the lock's time is close enough.
            timeSyncPromise = Async.PromiseFromResult(null);
        }

        // Let the caller of this method construct the command for the current session.
        Command command = getCommand.invoke(session);

        // Execute the command itself.
        return timeSyncPromise
                .continueAsyncOnUi(new Func1<Void, Promise<CommandResult>, Exception>() {
                    @Override
                    public Promise<CommandResult> invoke(Void parm) {
                        // Shared by the consumer below, which fills it during execution, and by
                        // the finally step, which hands it to PassThroughManager.
                        final List<PassThroughRecord> passThroughRecords = new ArrayList<>();

                        // Get/create a new command execution target, a definition of the physical lock itself and our interaction with it.
                        // We forward received pass-through records to our own recorder.
                        CommandProtocolManager.CommandTarget commandTarget = CommandExecutionFacadeImpl.this.createCommandTarget(lockNdef, new PassThroughConsumer() {
                            @Override
                            public void consume(List<PassThroughRecord> records) {
                                if (records != null) {
                                    passThroughRecords.addAll(records);
                                }
                            }
                        });

                        // Execute the desired command within the given command-target, using the list of crypt-artifact-providers and command itself.
                        // Mind to process any pass-through records that were collected during command execution.
                        return commandProtocolManager
                                .executeCommandAsync(
                                        commandTarget,
                                        session,
                                        command,
                                        cryptArtifactsProviders,
                                        cancellationToken)
                                .finallyOnUi(new Action<RuntimeException>() {
                                    @Override
                                    public void invoke() {
                                        // The finally step runs after success and failure alike.
                                        // Records gathered before an error are therefore still
                                        // forwarded, keyed by the lock id encoded as Base64 with
                                        // no line breaks.
                                        String logicalLockId = Base64.encodeToString(session.getPublicState().getId(), Base64.NO_WRAP);
                                        CommandExecutionFacadeImpl.this.passThroughManager.processPassThroughRecords(logicalLockId, passThroughRecords);
                                    }
                                });
                    }
                })

                .catchOnUi(new Func1<Exception, CommandResult, Exception>() {
                    @Override
                    public CommandResult invoke(Exception e) throws Exception {
                        // Get the root cause of the exception.
                        Exception rootEx = (e instanceof AsyncException) ? ((AsyncException) e).getSyncSrcException() : e;

                        // An NfcProcessException carries its own CommandResultCode. It is returned
                        // as an ordinary result together with the lock time, the session start
                        // time and the public state, so callers can show it without handling an
                        // exception.
                        if (rootEx instanceof NfcProcessException) {
                            Log.i(TAG, "Couldn't execute command.", e);
                            CommandResult.CommandResultCode resultCode = ((NfcProcessException) rootEx).getCommandResultCode();
                            return new CommandResult(
                                    unauthenticated,
                                    session.getPublicState().getNow().toDate(),
                                    session.getInitiatedTime(),
                                    resultCode,
                                    null,
                                    null,
                                    session.getPublicState());
                        } else {
                            // Any other error fails the promise. buildCommandResult then logs
                            // analytics with a null result and rethrows it to the caller.
                            throw e;
                        }
                    }
                });
    }

    /**
     * Each command target gets its own AsyncMutex. Concurrent calls made by CommandProtocolManager
     * on the same target are serialized, so they never open or close the shared connection at the
     * same time.
     */
    private CommandProtocolManager.CommandTarget createCommandTarget(final TlcpConnection connection, final PassThroughConsumer passThroughConsumer) {
        // Share a single asynchronous mutex among all service calls on the created command target.
        final AsyncMutex connectionMutex = new AsyncMutex();

        // The lambda implements CommandTarget by passing the captured mutex, connection and
        // consumer to runCommandTarget together with the per-call arguments.
        return (session, user, ndefMessageProviders, cancellationToken) -> runCommandTarget(
                connectionMutex,
                connection,
                passThroughConsumer,
                session,
                user,
                ndefMessageProviders,
                cancellationToken);
    }

    /**
     * Splits a list of messages so that each resulting sub-list, if sent separately, contains no more then the specified <paramref
     * name="applicationLevelMaxWriteSize"/> bytes of data.
     *
     * @param messages                  The list of messages to split.
     * @param applicationLevelMaxWriteSize The number of bytes to allow in a single sub-list.
     * @return The resulting sub-lists.
     */
    private List<List<byte[]>> splitMessagesBySize(List<byte[]> messages, int applicationLevelMaxWriteSize) {
        // An empty input gives no groups at all, so the caller sends nothing.
        if (messages.isEmpty()) {
            return Collections.<List<byte[]>>emptyList();
        }

        // The first sub-list is added before the loop. Later messages are appended to whichever
        // list is current at the time.
        List<List<byte[]>> splitMessages = new ArrayList<>();
        int bytesInCurrentSubList = 0;
        List<byte[]> currentSubList = new ArrayList<>();
        splitMessages.add(currentSubList);

        for (byte[] message : messages) {
            // A new group starts only if the current one is not empty. A single message larger
            // than the limit therefore gets a group of its own rather than being dropped or cut.
            // For example, with a limit of 80 and sizes 40, 30, 50: 40 fits, 70 fits, 120 exceeds
            // the limit, so the result is [40, 30] and [50].
            if ((bytesInCurrentSubList + message.length) > applicationLevelMaxWriteSize && !currentSubList.isEmpty()) {
                currentSubList = new ArrayList<>();
                splitMessages.add(currentSubList);
                bytesInCurrentSubList = 0;
            }

            currentSubList.add(message);
            bytesInCurrentSubList += message.length;
        }

        return splitMessages;
    }

    /**
     * Processes generic response entities.
     *
     * @param session   The active session.
     * @param bodyItems The response items.
     * @return The result of the command in case a decisive result can be extracted from the items.
     */
    private CommandResult.UserCommandResult.UserCommandResultCode processLockResponse(Session session, List<Entity> bodyItems) {
        // With a null item list the result stays TechnicalError. A non-null list starts as Ok, so
        // an empty list, or one without a failing Response, counts as success.
        CommandResult.UserCommandResult.UserCommandResultCode resultCode = CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;

        // It's mandatory to receive a message and process its content.
        if (bodyItems != null) {
            // There is no reason response at all in case of successful responses.
            resultCode = CommandResult.UserCommandResult.UserCommandResultCode.Ok;

            for (Entity bodyItem : bodyItems) {
                if (bodyItem instanceof Response) {
                    // A command-response indicates certain reasons like technical issues or authorization failures.
                    Response response = (Response) bodyItem;
                    // Only the first Response whose code is not 1 decides the result. The break at
                    // the end of this block stops the scan, and later items are ignored.
                    if (response.getResponseCode() != 1) {
                        Log.i(TAG, "Request unsuccessful due to response code: " + response.getResponseCode());
                        switch (response.getResponseCode()) {
                            case 7:
                                resultCode = CommandResult.UserCommandResult.UserCommandResultCode.BindingError;
                                break;
                            case 5:
                            // Codes 5 and 13 are first checked against clock drift. For example, a
                            // drift of 700000 ms exceeds 600000 and yields LockDateTimeInvalid for
                            // either code. A drift of 30000 yields TemporarilyUnauthorized for 13
                            // and UnauthorizedAtThisTime for 5.
                            case 13:
                                // Verify if there is a time synchronization issue between app and lock.
                                if (Math.abs(getLockTimeDeviation(session)) > 600000L) {
                                    resultCode = CommandResult.UserCommandResult.UserCommandResultCode.LockDateTimeInvalid;
                                } else {
                                    // Otherwise the user isn't authorized at this time.
                                    if (response.getResponseCode() == 13) {
                                        resultCode = CommandResult.UserCommandResult.UserCommandResultCode.TemporarilyUnauthorized;
                                    } else {
                                        resultCode = CommandResult.UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime;
                                    }
                                }
                                break;
                            case 12:
                                resultCode = CommandResult.UserCommandResult.UserCommandResultCode.LockNotFullyAssembled;
                                break;
                            // Any code other than 1, 5, 7, 12 or 13 maps to TechnicalError.
                            default:
                                resultCode = CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;
                                break;
                        }
                        break;
                    }
                }
            }
        }

        return resultCode;
    }

    /**
     * Returns the lock's reported time minus the server time taken when the session started. A
     * positive value means the lock runs ahead. Returns null when the session, its public state,
     * the lock time or the server time is missing.
     */
    private Long getLockTimeDeviation(Session session) {
        // Verify if there is a time synchronization issue between app and lock.
        if (session != null && session.getPublicState() != null && session.getPublicState().getNow() != null) {
            Date lockTime = session.getPublicState().getNow().toDate();
            ServerClockTime serverClockTime = session.getInitiatedTime();

            if (lockTime != null && serverClockTime != null) {
                // getBestTime is the server clock's estimate at session start. A lock reading
                // 1,000,000,000 ms against a best time of 1,000,005,000 ms gives -5000.
                return lockTime.getTime() - serverClockTime.getBestTime().getTime();
            }
        }

        return null;
    }

    /**
     * Sends an unsigned GetPublicStateCommand. The result is null when no Response comes back or
     * its extra data is not a PublicState.
     */
    @Override
    public Promise<PublicStateInfo> queryPublicStateAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {
        return executeUnsignedCommandAsync(
                connection,
                new GetPublicStateCommand(null),
                cancellationToken)
                .continueOnUi(this::toPublicStateInfo);
    }

    /**
     * Caller-supplied crypt artifacts replace the default providers, so a precomputed
     * authorization can be used. The mode and operation are converted to their protocol values
     * before sending, and the call is logged as "cam".
     */
    @Override
    public Promise<CommandResult> changeAdminModeAsync(
            final TlcpConnection connection,
            CryptArtifacts cryptArtifacts,
            TkLockMode requestedAdminMode,
            AdminModeOperationType adminModeOperation,
            final CancellationToken cancellationToken) {
        // Determine the provider list that is used in the executeCommandAsync call later on.
        List<CommandProtocolManager.CryptArtifactsProvider> cryptArtifactsProviders;

        if (cryptArtifacts == null) {
            // Since no crypt artifact(s) where passed, use the default providers.
            cryptArtifactsProviders = this.commandProtocolManager.createDefaultCryptArtifactsProvider();
        } else {
            // Use the passed, pre-computed crypt artifacts.
            cryptArtifactsProviders = this.commandProtocolManager.createStaticCryptArtifactsProvider(cryptArtifacts);
        }

        // Build and execute the command.
        return executeCommandAsync(
                connection,
                new ChangeAdminModeCommand(null, adminModeOperation.getTlcpOperationType(), requestedAdminMode.getTlcpLockMode()),
                "cam",
                cryptArtifactsProviders,
                cancellationToken);
    }

    /**
     * Signed with the default providers and logged as "dam". Drift-triggered time sync applies
     * here as for any signed command.
     */
    @Override
    public Promise<CommandResult> deactivateAdminModeAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {
        return executeCommandAsync(
                connection,
                new DeactivateAdminModeCommand(null),
                "dam",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * The target time is computed only when the session is available, inside the command factory,
     * and the call is logged as "st".
     */
    @Override
    public Promise<CommandResult> setLockTimeAsync(
            final TlcpConnection connection,
            final long millisToAdd,
            final CancellationToken cancellationToken) {

        Func1<Session, Command, RuntimeException> getCommand = new Func1<Session, Command, RuntimeException>() {
            @Override
            public Command invoke(Session session) {
                return createSetTimeCommand(millisToAdd, session);
            }
        };

        return executeCommandAsync(
                connection,
                getCommand,
                "st",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Sends a signed UnbindCommand directly to the lock, with no server relay involved, and logs
     * it as "ub".
     */
    @Override
    public Promise<CommandResult> unbindLockLocalAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {
        return executeCommandAsync(
                connection,
                new UnbindCommand(null),
                "ub",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Runs a signed RebindCommand and casts the CommandResult's response data to the rebind
     * response type. A failed execution fails the promise before the cast is reached.
     */
    @Override
    public Promise<RebindCommand.ResponseData> bindLockLocalAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {
        return Async.firstAsync(() -> executeRebind(connection, cancellationToken))
                .continueOnUi(CommandExecutionFacadeImpl::extractRebindResponse);
    }

    /**
     * The lock's message connection is relayed to the server's unbind URI. The reply string is
     * then mapped to a SyncLockCommandResult.
     */
    @Override
    public Promise<SyncLockCommandResult> unbindLockOnlineAsync(
            TlcpConnection connection,
            final Integer timeout,
            final Action1<Float, RuntimeException> onUploadProgress,
            final CancellationToken cancellationToken) {
        return Async.firstAsync(() -> relayUnbind(connection, timeout, onUploadProgress, cancellationToken))
                .continueOnUiWithAsyncResult(CommandExecutionFacadeImpl::toSyncResultUnbind);
    }

    /**
     * allowKeyReset is passed on as the dropCerts flag of the bind URI. The third URI argument is
     * fixed to true and the second to null.
     */
    @Override
    public Promise<SyncLockCommandResult> bindLockAsync(
            final String ownerId,
            final TlcpConnection connection,
            final boolean allowKeyReset,
            final Integer timeout,
            final Action1<Float, RuntimeException> onUploadProgress,
            final CancellationToken cancellationToken) {
        return Async.firstAsync(() -> relayBind(connection, ownerId, allowKeyReset, timeout, onUploadProgress, cancellationToken))
                .continueOnUiWithAsyncResult(CommandExecutionFacadeImpl::toSyncResult);
    }

    /**
     * Sends one command as a single unsigned record over its own connect, transceive and close
     * cycle, and returns the first Response found in the reply.
     */
    public Promise<Response> executeUnsignedCommandAsync(
            final TlcpConnection connection,
            Command command,
            final CancellationToken cancellationToken) {
        // Create the record that carries the command.
        final TapkeyRecord commandRecord;
        // Encoding depends on the lock's protocol version. Encoding errors are returned as a
        // failed promise instead of being thrown to the caller.
        try {
            commandRecord = commandProtocolManager.createSimpleCommandRecord(connection.getSession().getPublicState().getProtocolVersion(), command);
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }

        // Set up the execution flow.
        return Async.firstAsync(() -> connectRecord(connection, cancellationToken))
                .continueAsyncOnUi(v -> transceiveRecord(connection, commandRecord, cancellationToken, v))
                .finallyAsyncOnUi(() -> closeAndIgnore(connection))
                .continueOnUi(CommandExecutionFacadeImpl::firstResponse);
    }

    /**
     * When adminMode is true, the command is sent unsigned and its Response code must be 1.
     * Otherwise it is executed signed with the default providers and its CommandResultCode must be
     * Ok. Either check throws ProtocolException(0) on mismatch.
     */
    private Promise<Void> executeAdminOrSignedRequestAsync(
            final TlcpConnection connection,
            boolean adminMode,
            final Command command,
            final String logPrefix,
            final CancellationToken cancellationToken) {
        if (adminMode) {
            return Async.first()
                    .continueAsyncOnUi(v -> executeUnsignedAfterAdmin(connection, command, cancellationToken, v))
                    .continueOnUi(CommandExecutionFacadeImpl::checkResponseCode);
        }

        return Async.first()
                .continueAsyncOnUi(v -> executeCommandWithDefaults(connection, command, logPrefix, cancellationToken, v))
                .continueOnUi(CommandExecutionFacadeImpl::checkCommandResult);
    }

    /**
     * Delegates to the shared flow with activation enabled, so the lock receives
     * ActivateFirmwareCommand once every chunk has been uploaded.
     */
    @Override
    public Promise<Void> upgradeFirmware(
            final TlcpConnection connection,
            final FirmwarePackage firmwarePackage,
            final int maxChunksPerConnection,
            final Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress,
            final CancellationToken cancellationToken) {
        return upgradeFirmware(connection, firmwarePackage, maxChunksPerConnection, true, onUploadProgress, cancellationToken);
    }

    /**
     * Same upload flow as upgradeFirmware, but with activation disabled. The firmware is
     * transferred and then left inactive on the lock.
     */
    @Override
    public Promise<Void> uploadFirmware(
            final TlcpConnection connection,
            final FirmwarePackage firmwarePackage,
            final int maxChunksPerConnection,
            final Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress,
            final CancellationToken cancellationToken) {
        return upgradeFirmware(connection, firmwarePackage, maxChunksPerConnection, false, onUploadProgress, cancellationToken);
    }

    /**
     * Queries the public state, checks that the package fits the installed firmware, then
     * prepares, uploads and optionally activates it. Each step starts only after the previous one
     * succeeded.
     */
    private Promise<Void> upgradeFirmware(
            final TlcpConnection connection,
            final FirmwarePackage firmwarePackage,
            final int maxChunksPerConnection,
            final boolean activate,
            final Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress,
            final CancellationToken cancellationToken) {
        final FirmwarePackage.FirmwareInfo fwInfo = firmwarePackage.getInfo();
        final FirmwarePackage.FirmwareContent fwContent = firmwarePackage.getContent();
        // The upload starts at byte offset zero, whatever maxChunksPerConnection is. The holder is
        // shared across loop iterations and advanced by onChunkUploaded.
        final Holder<Integer> autoActivationOffs = new Holder<>(0);

        return Async.first()
                .continueAsyncOnUi(v -> queryStateAfterUpgrade(connection, cancellationToken, v))
                .continueOnUi(publicStateInfo -> checkFirmwareCompatibility(fwInfo, publicStateInfo))
                .continueAsyncOnUi(currentPublicState -> upgradeFirmwareWithState(connection, fwContent, cancellationToken, autoActivationOffs, onUploadProgress, activate, currentPublicState));
    }

    /**
     * Non-Response entities are skipped, and an empty list passes. The first Response with a code
     * other than 1 aborts the check with a ProtocolException that names the code.
     */
    private void verifyResponseOk(List<Entity> entities) throws ProtocolException {
        for (Entity entity : entities) {
            if (entity instanceof Response) {
                Response r = (Response) entity;
                if (r.getResponseCode() != 1) {
                    throw new ProtocolException(0, "response code: " + r.getResponseCode());
                }
            }
        }
    }

    /**
     * Executes a signed sync through CommandProtocolManager. The promise always resolves to a
     * result code instead of failing: Ok on success, the NfcProcessException's code when one is
     * wrapped, TechnicalError otherwise.
     */
    @Override
    public Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(
            final TlcpConnection lock,
            final CancellationToken cancellationToken) {
        // Create a new command execution target, a definition of the physical lock itself and our interaction with it.
        // We forward received pass-through records to our own recorder.
        final List<PassThroughRecord> passThroughRecords = new ArrayList<>();

        CommandProtocolManager.CommandTarget commandTarget = createCommandTarget(lock, new PassThroughConsumer() {
            @Override
            public void consume(List<PassThroughRecord> records) {
                if (records != null) {
                    passThroughRecords.addAll(records);
                }
            }
        });

        // Execute the sync-lock command and evaluate its result.
        // Mind to process any pass-through records that were collected during command execution.
        return commandProtocolManager.syncLockAsync(
                commandTarget,
                lock.getSession(),
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken)
                .continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Void>, CommandResult.CommandResultCode, Exception>() {
                    @Override
                    public CommandResult.CommandResultCode invoke(AsyncResult<? extends Void> asyncResult) {
                        try {
                            // Rethrows the sync failure. AsyncException is caught first, so its
                            // wrapped source can be checked for an NfcProcessException.
                            asyncResult.get();
                            return CommandResult.CommandResultCode.Ok;
                        } catch (AsyncException asyncEx) {
                            Log.e(TAG, "Couldn't offline-sync lock.", asyncEx);

                            // Check if the async exception contains a business NfcProcessException as the source exception cause.
                            Exception fromCause = asyncEx.getSyncSrcException();
                            CommandResult.CommandResultCode commandResultCode;

                            if (fromCause instanceof NfcProcessException) {
                                commandResultCode = ((NfcProcessException) fromCause).getCommandResultCode();
                            } else {
                                commandResultCode = CommandResult.CommandResultCode.TechnicalError;
                            }

                            return commandResultCode;
                        } catch (Exception notAsyncEx) {
                            Log.e(TAG, "Couldn't offline-sync lock.", notAsyncEx);
                            return CommandResult.CommandResultCode.TechnicalError;
                        }
                    }
                })
                .finallyOnUi(new Action<RuntimeException>() {
                    @Override
                    public void invoke() {
                        // Runs after the mapping above, on success and on failure alike. Records
                        // collected before an error are forwarded under the Base64 lock id.
                        String logicalLockId = Base64.encodeToString(lock.getSession().getPublicState().getId(), Base64.NO_WRAP);
                        CommandExecutionFacadeImpl.this.passThroughManager.processPassThroughRecords(logicalLockId, passThroughRecords);
                    }
                });
    }

    /**
     * Public variant without a hint, so the lock sync URI is built with a null hint.
     */
    @Override
    public Promise<SyncLockCommandResult> syncLockOnlineAsync(
            final TlcpConnection connection,
            final Integer timeout,
            final Action1<Float, RuntimeException> onUploadProgress,
            final CancellationToken cancellationToken) {
        return syncLockOnlineWithHintAsync(connection, timeout, null, onUploadProgress, cancellationToken);
    }

    /**
     * The hint is passed to getLockSyncUri. The internal time correction uses it to pass "time".
     * Relay errors fail the promise, because toValidityResult rethrows them.
     */
    private Promise<SyncLockCommandResult> syncLockOnlineWithHintAsync(
            final TlcpConnection connection,
            final Integer timeout,
            final String hint,
            final Action1<Float, RuntimeException> onUploadProgress,
            final CancellationToken cancellationToken) {
        return Async.firstAsync(() -> relaySyncLock(connection, hint, timeout, onUploadProgress, cancellationToken))
                .continueOnUiWithAsyncResult(CommandExecutionFacadeImpl::toValidityResult);
    }

    /**
     * Unsigned query. The result is null when the Response's extra data is not a custom-commands
     * descriptor.
     */
    @Override
    public Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(
            final TlcpConnection connection,
            final CancellationToken cancellationToken) {
        return executeUnsignedCommandAsync(
                connection,
                new GetCustomCommandsDescriptorCommand(null),
                cancellationToken)
                .continueOnUi(CommandExecutionFacadeImpl::extractCustomCommandsDescriptor);
    }

    /**
     * Sends the custom command unsigned, picking the owner or unauthenticated variant. The promise
     * fails unless the lock's Response code is 1, and no response details are returned.
     */
    @Override
    public Promise<Void> executeCustomCommandSimpleAsync(
            final TlcpConnection connection,
            boolean isOwnerCommand,
            final int group,
            final int command,
            byte[] parameters,
            final CancellationToken cancellationToken) {

        // Chosen once, before the chain starts, so the lambda below captures a ready command
        // object.
        final AbstractExecuteCustomCommandCommand actualCommand =
                isOwnerCommand
                        ? new ExecuteCustomOwnerModeCommandCommand(null, group, command, parameters)
                        : new ExecuteCustomUnauthenticatedCommandCommand(null, group, command, parameters);

        return Async.firstAsync(() -> executeUnsignedCustom(connection, actualCommand, cancellationToken))
                .continueOnUi(this::verifyResponse);
    }

    /**
     * Signed variant of the custom command. It goes through the full execution path, with version
     * checks, optional time sync and analytics under "ccmd", and returns a CommandResult.
     */
    @Override
    public Promise<CommandResult> executeCustomCommandAsync(
            final TlcpConnection connection,
            final boolean isOwnerCommand,
            final int group,
            final int command,
            final byte[] parameters,
            final CancellationToken cancellationToken) {
        return executeCommandAsync(
                connection,
                isOwnerCommand
                        ? new ExecuteCustomOwnerModeCommandCommand(null, group, command, parameters)
                        : new ExecuteCustomUnauthenticatedCommandCommand(null, group, command, parameters),
                "ccmd",
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * Blocks a background task that polls the tag every 250 ms. The promise resolves once a
     * connect or read throws IOException, and fails if cancellation is requested first.
     */
    @Override
    public Promise<Void> waitForTagLost(
            final NdefConnection tagConnection,
            final CancellationToken cancellationToken) {
        return Async.executeAsync(new Func<Void, Exception>() {
            @Override
            public Void invoke() {
                // A read fails with an IOException once the tag is lost.
                try {
                    // Each round connects, reads the NDEF message and always closes again in
                    // finally, so a successful probe never leaves the connection open.
                    while (true) {
                        if (cancellationToken != null) {
                            cancellationToken.throwIfCancellationRequested();
                        }

                        tagConnection.connect();
                        try {
                            tagConnection.getNdefMessage();
                        } finally {
                            tagConnection.close();
                        }

                        try {
                            // An interrupt during the pause is rethrown as a RuntimeException. It
                            // is not an IOException, so it fails the promise instead of counting
                            // as tag loss.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } catch (IOException e) {
                    // The tag is gone.
                }

                return null;
            }
        });
    }

    /**
     * Asynchronous counterpart working on the TLCP data connection. Each loop round returns
     * Continue, so the loop only ends when a round fails, and catchOnUi turns that failure into
     * normal completion.
     */
    @Override
    public Promise<Void> waitForTagLost(
            TlcpConnection tlcpMessageConnection,
            CancellationToken cancellationToken) {
        // The tag counts as lost once a probe transfer on the underlying data connection fails.
        final AsyncDataConnection dataConnection = tlcpMessageConnection.getTlcpMessageConnection();

        // Every failure is swallowed here, including one caused by the cancellation token passed
        // to the iteration. The caller cannot tell tag loss from cancellation by the outcome
        // alone.
        return Async.loopAsync(() -> waitForTagLostIteration(dataConnection, cancellationToken))
                .catchOnUi(CommandExecutionFacadeImpl::ignoreException);
    }

    /**
     * Maps any exception to a null Void, which ends the tag-loss loop as a success.
     */
    final static Void ignoreException(Exception ex) {
        return null;
    }

    /**
     * One probe round: connect, send a probe, wait for a reply, then close in a finally step. The
     * round's result is replaced by Continue, so only a failure stops the loop.
     */
    final static Promise<LoopResult> waitForTagLostIteration(final AsyncDataConnection dataConnection, final CancellationToken cancellationToken) {
        return Async.firstAsync(() -> connectConnection(dataConnection, cancellationToken))
                .continueAsyncOnUi(v -> transmitProbe(dataConnection, cancellationToken, v))
                .continueAsyncOnUi(v -> receiveFromConnection(dataConnection, cancellationToken, v))
                .finallyAsyncOnUi(() -> closeConnection(dataConnection))
                .asConst(LoopResult.Continue);
    }

    final static Promise<Void> closeConnection(AsyncDataConnection dataConnection) {
        return dataConnection.closeAsync();
    }

    final static Promise<byte[]> receiveFromConnection(AsyncDataConnection dataConnection, CancellationToken cancellationToken, Void unit) {
        return dataConnection.receiveAsync(cancellationToken);
    }

    final static Promise<Void> transmitProbe(AsyncDataConnection dataConnection, CancellationToken cancellationToken, Void unit) {
        // A one-byte array, zero-filled by Java array initialization, is enough to force a real
        // exchange with the tag.
        byte[] probeMessage = new byte[1];
        return dataConnection.transmitAsync(probeMessage, cancellationToken);
    }

    final static Promise<Void> connectConnection(AsyncDataConnection dataConnection, CancellationToken cancellationToken) {
        return dataConnection.connectAsync(cancellationToken);
    }

    /**
     * Wraps the single Response in a list so the shared verifyResponseOk check applies. A code
     * other than 1 fails the promise with ProtocolException.
     */
    final Void verifyResponse(Response response) throws ProtocolException {
        // Verify the response. We're not interested in any specific response reasons.
        verifyResponseOk(Arrays.<Entity>asList(response));
        return null;
    }

    final Promise<Response> executeUnsignedCustom(TlcpConnection connection, AbstractExecuteCustomCommandCommand actualCommand, CancellationToken cancellationToken) {
        return executeUnsignedCommandAsync(
                connection,
                actualCommand,
                cancellationToken);
    }

    /**
     * Returns null instead of throwing when the lock replied without descriptor data.
     */
    final static GetCustomCommandsDescriptorCommand.ResponseData extractCustomCommandsDescriptor(Response r) {
        Object extraData = r.getExtraData();

        if (extraData instanceof GetCustomCommandsDescriptorCommand.ResponseData) {
            return (GetCustomCommandsDescriptorCommand.ResponseData) extraData;
        } else {
            return null;
        }
    }

    /**
     * The relayed reply is compared case-insensitively. "OK", "ok" or a null reply give
     * ValidityError.Ok, and any other text gives Generic. A failed relay makes result.get()
     * rethrow, so the promise fails.
     */
    final static SyncLockCommandResult toValidityResult(AsyncResult result) {
        String validity = (String) result.get();
        ValidityError validityError = (validity == null || validity.toLowerCase().equals("ok")) ? ValidityError.Ok : ValidityError.Generic;
        return new SyncLockCommandResult(validityError);
    }

    /**
     * Relays the lock's raw message connection to the server's sync URI for the given hint.
     * Progress and timeout are passed through unchanged.
     */
    final Promise<String> relaySyncLock(TlcpConnection connection, String hint, Integer timeout, Action1<Float, RuntimeException> onUploadProgress, CancellationToken cancellationToken) {
        return this.dataConnectionRelay.relayAsync(
                connection.getTlcpMessageConnection(),
                this.uriFactory.getLockSyncUri(hint),
                timeout,
                onUploadProgress,
                cancellationToken);
    }

    /**
     * Runs the three upload phases in order: prepare the file upload, transfer all chunks, then
     * activate or finish. autoActivationOffs carries the byte offset between chunk rounds.
     */
    final Promise<Void> upgradeFirmwareWithState(
            final TlcpConnection connection,
            final FirmwarePackage.FirmwareContent fwContent,
            final CancellationToken cancellationToken,
            final Holder<Integer> autoActivationOffs,
            final Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress,
            final boolean activate,
            final PublicState currentPublicState) {
        return Async.firstAsync(() -> prepareUpload(connection, currentPublicState, fwContent, cancellationToken))
                .continueAsyncOnUi(v -> transferFirmwareChunks(connection, cancellationToken, autoActivationOffs, fwContent, onUploadProgress, v))
                .continueAsyncOnUi(v -> activateAfterUpload(onUploadProgress, fwContent, activate, connection, currentPublicState, cancellationToken, v));
    }

    /**
     * Reports 100% progress with activation marked as started before deciding whether to activate.
     * The caller sees completion even when activate is false.
     */
    final Promise<Void> activateAfterUpload(Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress, FirmwarePackage.FirmwareContent fwContent, boolean activate, TlcpConnection connection, PublicState currentPublicState, CancellationToken cancellationToken, Void parm) {
        if (onUploadProgress != null) {
            onUploadProgress.invoke(new FirmwareUpgradeProgress() {

                @Override
                public boolean hasActivationStarted() {
                    // activation follows immediately so we consider the activation as started.
                    return true;
                }

                @Override
                public int getNofChunksCompleted() {
                    // Integer division: 1000 bytes in chunks of 256 report 3 here, although the
                    // final partial chunk was also uploaded.
                    return (fwContent.getFirmwareData().length / fwContent.getChunkSize());
                }

                @Override
                public Float getProgress() {
                    return 1.0F;
                }
            });
        }

        // Activation uses the lock mode read before the upload. Mode 1 sends the command unsigned,
        // other modes send it signed and logged as "afw".
        return activate
                ? executeAdminOrSignedRequestAsync(
                 connection,
                currentPublicState.getLockMode() == 1,
                new ActivateFirmwareCommand(null, fwContent.getFileDescriptor()),
                "afw",
                cancellationToken)
                : Async.first();
    }

    /**
     * All chunks go over one connection, opened once here. The close in the finally step ignores
     * errors, so a close failure cannot mask an upload error.
     */
    final Promise<Void> transferFirmwareChunks(final TlcpConnection connection, final CancellationToken cancellationToken, final Holder<Integer> autoActivationOffs, final FirmwarePackage.FirmwareContent fwContent, final Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress, Void unit) {
        // Connect, upload all remaining chunks and close the connection again.
        return Async.firstWithAsyncStackTraceEnabled(false)
                .continueAsyncOnUi(v -> connectForUpload(connection, cancellationToken, v))
                .continueAsyncOnUi(v -> loopFirmwareChunks(autoActivationOffs, fwContent, connection, cancellationToken, onUploadProgress, v))
                .finallyAsyncOnUi(() -> closeConnectionQuietly(connection));
    }

    /**
     * Errors from closing are mapped to null, so the resulting promise completes normally.
     */
    final static Promise<Void> closeConnectionQuietly(TlcpConnection connection) {
        // Close the connection and ignore any errors.
        return connection.closeAsync().catchOnUi(CommandExecutionFacadeImpl::ignoreCloseException);
    }

    final static Void ignoreCloseException(Exception ex) {
        return null;
    }

    /**
     * Keeps calling uploadNextChunk until it returns Break. The cancellation token is also handed
     * to the loop itself.
     */
    final Promise<Void> loopFirmwareChunks(final Holder<Integer> autoActivationOffs, final FirmwarePackage.FirmwareContent fwContent, final TlcpConnection connection, final CancellationToken cancellationToken, final Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress, Void unit) {
        return Async.loopAsync(
                () -> uploadNextChunk(autoActivationOffs, fwContent, connection, cancellationToken, onUploadProgress),
                cancellationToken);
    }

    /**
     * Uploads the chunk that starts at the current offset. Break ends the loop once the offset
     * reaches or passes the firmware length.
     */
    final Promise<LoopResult> uploadNextChunk(Holder<Integer> autoActivationOffs, final FirmwarePackage.FirmwareContent fwContent, final TlcpConnection connection, final CancellationToken cancellationToken, final Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress) {
        // Stop once all data was uploaded.
        if (autoActivationOffs.value >= fwContent.getFirmwareData().length) {
            return Async.PromiseFromResult(LoopResult.Break);
        }

        final TapkeyRecord commandRecord;
        final byte[] currentChunkData;

        // Create the current chunk and its corresponding command-record per chunk.
        try {
            // Extract the current chunk (addressed by the auto-activation-offset).
            currentChunkData = Arrays.copyOfRange(
                    fwContent.getFirmwareData(),
                    autoActivationOffs.value,
                    Math.min(autoActivationOffs.value + fwContent.getChunkSize(), fwContent.getFirmwareData().length));

            // Create the data for the current chunk.
            commandRecord = commandProtocolManager.createSimpleCommandRecord(
                    connection.getSession().getPublicState().getProtocolVersion(),
                    new UploadFileChunkCommand(null, currentChunkData));
        } catch (ProtocolException e) {
            // Only ProtocolException from record creation is turned into a failed promise here.
            return Async.PromiseFromException(e);
        }

        // Transfer the chunk.
        return Async.firstAsync(() -> transceiveChunk(connection, commandRecord, cancellationToken))
                .continueOnUi(responses -> onChunkUploaded(onUploadProgress, autoActivationOffs, fwContent, currentChunkData, responses));
    }

    /**
     * The response is verified before reporting progress or advancing the offset. A rejected chunk
     * fails the loop and leaves the offset at that chunk.
     */
    final LoopResult onChunkUploaded(Action1<FirmwareUpgradeProgress, RuntimeException> onUploadProgress, Holder<Integer> autoActivationOffs, final FirmwarePackage.FirmwareContent fwContent, final byte[] currentChunkData, List<Entity> responses) throws ProtocolException {
        verifyResponseOk(responses);

        // Notify the caller about the current upload progress.
        if (onUploadProgress != null) {
            // Captured before the offset advances, so the progress object refers to the chunk just
            // sent.
            final int lastChunkOffs = autoActivationOffs.value;

            onUploadProgress.invoke(new FirmwareUpgradeProgress() {
                @Override
                public boolean hasActivationStarted() {
                    return false;
                }

                @Override
                public int getNofChunksCompleted() {
                    // Reports the index of the chunk just sent. At offset 768 with chunk size 256
                    // this is 3.
                    return lastChunkOffs / fwContent.getChunkSize();
                }

                @Override
                public Float getProgress() {
                    // Counts the bytes confirmed so far. At offset 768 with a 232-byte last chunk
                    // of 1000 bytes this gives (768 + 232) / 1000 = 1.0.
                    return (float) (lastChunkOffs + currentChunkData.length) / fwContent.getFirmwareData().length;
                }
            });
        }

        // Increment the chunk transfer offset for the next iteration.
        autoActivationOffs.value = autoActivationOffs.value + fwContent.getChunkSize();

        return LoopResult.Continue;
    }

    /**
     * Passes null as the certificate store, since chunk records are plain simple-command records.
     */
    final static Promise<List<Entity>> transceiveChunk(TlcpConnection connection, TapkeyRecord commandRecord, CancellationToken cancellationToken) {
        return connection.transceiveAsync(Arrays.asList(commandRecord), null, cancellationToken);
    }
    final static Promise<Void> connectForUpload(TlcpConnection connection, CancellationToken cancellationToken, Void unit) {
        return connection.connectAsync(cancellationToken);
    }
    /**
     * Announces the file descriptor to the lock before any chunk is sent. It uses the unsigned or
     * signed path depending on whether the lock is in mode 1, and logs as "pupl" on the signed
     * path.
     */
    final Promise<Void> prepareUpload(TlcpConnection connection, PublicState currentPublicState, FirmwarePackage.FirmwareContent fwContent, CancellationToken cancellationToken) {
        return executeAdminOrSignedRequestAsync(
                connection,
                currentPublicState.getLockMode() == 1,
                new PrepareFileUploadCommand(null, fwContent.getFileDescriptor()),
                "pupl",
                cancellationToken);
    }

    /**
     * Rejects the package unless both manufacturer ids are present and equal, the firmware types
     * match, and the lock reports an integer firmware version. Passing checks return the lock's
     * public state for the later steps.
     */
    final static PublicState checkFirmwareCompatibility(FirmwarePackage.FirmwareInfo fwInfo, PublicStateInfo publicStateInfo) {
        PublicState currentPublicState = publicStateInfo.getPublicState();

        // Check if the firmware package is valid and compatible with the currently installed firmware version.
        if (fwInfo.getManufacturerId() == null
                || currentPublicState.getManufacturerId() == null
                || fwInfo.getManufacturerId().intValue() != currentPublicState.getManufacturerId().intValue()
                || fwInfo.getFwType() == null
                || !fwInfo.getFwType().equals(currentPublicState.getFwType())
                || currentPublicState.getFwVersionInt() == null) {
            throw new RuntimeException("Invalid firmware package");
        }

        // For example, a lock on version 5 and a package compatible from version 7 fail here. A
        // lock on version 7 or later passes.
        if (currentPublicState.getFwVersionInt() < fwInfo.getCompatibleFromVersion()) {
            throw new RuntimeException(
                    "Lock FW version (" + currentPublicState.getFwVersionInt() + ") too old to upgrade to this version. " +
                            "Package is only compatible with FW-versions >= " + fwInfo.getCompatibleFromVersion() + ".");
        }
        return currentPublicState;
    }

    /**
     * Adapter so the state query fits the continuation signature that supplies an unused Void.
     */
    final Promise<PublicStateInfo> queryStateAfterUpgrade(TlcpConnection connection, CancellationToken cancellationToken, Void unit) {
        return queryPublicStateAsync(connection, cancellationToken);
    }

    /**
     * Any CommandResultCode other than Ok, including codes mapped from NfcProcessException, is
     * logged and turned into a ProtocolException with code 0.
     */
    final static Void checkCommandResult(CommandResult commandResult) throws ProtocolException {
        if (commandResult.getCommandResultCode() != CommandResult.CommandResultCode.Ok) {
            Log.e(CommandExecutionFacadeImpl.TAG, "Command execution resulted with error " + commandResult.getCommandResultCode() + ".");
            throw new ProtocolException(0);
        }

        return null;
    }

    /**
     * Signed execution with the default providers, shaped to fit a continuation that supplies an
     * unused Void.
     */
    final Promise<CommandResult> executeCommandWithDefaults(TlcpConnection connection, Command command, String logPrefix, CancellationToken cancellationToken, Void unit) {
        return executeCommandAsync(
                connection,
                command,
                logPrefix,
                commandProtocolManager.createDefaultCryptArtifactsProvider(),
                cancellationToken);
    }

    /**
     * The unsigned counterpart of checkCommandResult: any Response code other than 1 is logged and
     * becomes ProtocolException(0).
     */
    final static Void checkResponseCode(Response response) throws ProtocolException {
        if (response.getResponseCode() != 1) {
            Log.e(CommandExecutionFacadeImpl.TAG, "Command execution resulted with response " + response.getResponseCode() + ".");
            throw new ProtocolException(0);
        }

        return null;
    }

    /**
     * Adapter that fits unsigned execution into a continuation step, ignoring the Void passed
     * along the chain.
     */
    final Promise<Response> executeUnsignedAfterAdmin(
            final TlcpConnection connection,
            final Command command,
            final CancellationToken cancellationToken,
            Void unit) {
        return executeUnsignedCommandAsync(connection, command, cancellationToken);
    }

    /**
     * Returns the first Response among the entities, or null when the list is null or holds none.
     */
    final static Response firstResponse(List<Entity> entities) {
        if (entities == null) {
            return null;
        }

        for (Entity entity : entities) {
            if (entity instanceof Response) {
                return (Response) entity;
            }
        }

        return null;
    }

    /**
     * Close errors become null, so closing never changes the outcome of an unsigned command.
     */
    final static Promise<Void> closeAndIgnore(TlcpConnection connection) {
        return connection.closeAsync().catchOnUi(CommandExecutionFacadeImpl::ignoreExceptionNull);
    }

    final static Void ignoreExceptionNull(Exception ex) {
        return null;
    }

    /**
     * Sends a single record with no certificate store.
     */
    final static Promise<List<Entity>> transceiveRecord(TlcpConnection connection, TapkeyRecord record, CancellationToken cancellationToken, Void v) {
        return connection.transceiveAsync(Arrays.asList(record), null, cancellationToken);
    }

    final static Promise<Void> connectRecord(TlcpConnection connection, CancellationToken cancellationToken) {
        return connection.connectAsync(cancellationToken);
    }

    /**
     * Same mapping as toValidityResult: a null or case-insensitive "ok" reply means Ok, other text
     * means Generic, and relay failures are rethrown by get.
     */
    static final SyncLockCommandResult toSyncResult(AsyncResult result) {
        // Extract the result string of the relayed request.
        String lockUnbindResponse = (String) result.get();
        ValidityError commandError = (lockUnbindResponse == null || lockUnbindResponse.toLowerCase().equals("ok")) ? ValidityError.Ok : ValidityError.Generic;
        return new SyncLockCommandResult(commandError);
    }

    /**
     * The dropCerts flag comes from bindLockAsync's allowKeyReset.
     */
    final Promise<String> relayBind(TlcpConnection connection, String ownerId, boolean dropCerts, Integer timeout, Action1<Float, RuntimeException> onUploadProgress, CancellationToken cancellationToken) {
        return this.dataConnectionRelay.relayAsync(
                connection.getTlcpMessageConnection(),
                this.uriFactory.getLockBindUri(ownerId, null, true, dropCerts),
                timeout,
                onUploadProgress,
                cancellationToken);
    }

    /**
     * Used for online unbind. The reply mapping matches toSyncResult.
     */
    static final SyncLockCommandResult toSyncResultUnbind(AsyncResult result) {
        // Extract the result string of the relayed request.
        String lockUnbindResponse = (String) result.get();
        ValidityError commandError = (lockUnbindResponse == null || lockUnbindResponse.toLowerCase().equals("ok")) ? ValidityError.Ok : ValidityError.Generic;
        return new SyncLockCommandResult(commandError);
    }

    /**
     * The unbind URI is built with a null argument, and the timeout and progress callback are
     * passed through unchanged.
     */
    final Promise<String> relayUnbind(TlcpConnection connection, Integer timeout, Action1<Float, RuntimeException> onUploadProgress, CancellationToken cancellationToken) {
        return this.dataConnectionRelay.relayAsync(
                connection.getTlcpMessageConnection(),
                this.uriFactory.getLockUnbindUri(null),
                timeout,
                onUploadProgress,
                cancellationToken);
    }

    /**
     * The cast assumes a RebindCommand result. Other response data would throw ClassCastException
     * and fail the promise.
     */
    final static RebindCommand.ResponseData extractRebindResponse(CommandResult commandResult) {
        return (RebindCommand.ResponseData) commandResult.getResponseData();
    }

    /**
     * Signed rebind through the full execution path with the default providers, logged under "ub".
     */
    final Promise<CommandResult> executeRebind(TlcpConnection connection, CancellationToken cancellationToken) {
        return executeCommandAsync(connection, new RebindCommand(null), "ub", commandProtocolManager.createDefaultCryptArtifactsProvider(), cancellationToken);
    }

    /**
     * The target time is taken from the device clock when the command is built, converted to
     * milliseconds since 2000, plus millisToAdd. For example, millisToAdd = 5000 sets the lock
     * five seconds ahead of the phone's current time.
     */
    final static Command createSetTimeCommand(long millisToAdd, Session session) {
        TkDateTime newTime = new TkDateTime(
                TkDateTime.fromDate(new Date()).getMillisSince2000() + millisToAdd);
        return new SetTimeCommand(null, newTime);
    }

    /**
     * The server time is read when the response arrives, so the returned info pairs the lock state
     * with the moment it was received.
     */
    final PublicStateInfo toPublicStateInfo(Response response) {
        ServerClockTime clockTime = this.serverClock.getTime();
        return ((response != null) && (response.getExtraData() instanceof PublicState))
                ? new PublicStateInfo((PublicState) response.getExtraData(), clockTime)
                : null;
    }

    /**
     * Executes the message providers of one command against the lock while holding the target's
     * mutex. It returns their combined user result, and any failure is mapped to an
     * NfcProcessException.
     */
    final Promise<CommandResult.UserCommandResult> runCommandTarget(
            AsyncMutex connectionMutex,
            final TlcpConnection connection,
            final PassThroughConsumer passThroughConsumer,
            Session serverSession,
            User requestingUser,
            List<CommandProtocolManager.CommandNdefMessageProvider> ndefMessageProviders,
            final CancellationToken cancellationToken) {
        // Nothing to execute without message providers.
        if (ndefMessageProviders == null) {
            // A null provider list resolves to a null result at once, without taking the mutex or
            // touching the connection.
            return Async.PromiseFromResult(null);
        }

        final List<PassThroughRecord> passThroughRecords = new ArrayList<>();
        // Empty until the mutex is entered. releaseHandle checks for null, so a failure while
        // waiting for the mutex does not release a handle that was never held.
        final Holder<AsyncMutex.Handle> mutexHandle = new Holder<>();

        // The order matters. The connection is closed, ignoring errors, before the mutex is
        // released, so the next caller never finds it open. Errors are mapped after cleanup, and
        // pass-through records are forwarded as a finally step even on failure.
        return Async.firstAsync(() -> enterMutex(connectionMutex, cancellationToken))
                .continueAsyncOnUi(handle -> storeHandleAndConnect(mutexHandle, connection, cancellationToken, handle))

                .continueAsyncOnUi(v -> executeForeachProviders(ndefMessageProviders, serverSession, connection, requestingUser, cancellationToken, passThroughRecords, v))

                .finallyAsyncOnUi(() -> closeConnectionAsync(connection))
                .finallyOnUi(() -> releaseHandle(mutexHandle))
                .catchOnUi(e -> mapNfcException(requestingUser, e))
                .finallyOnUi(() -> consumePassThrough(passThroughRecords, passThroughConsumer))
                .continueOnUi(providerResponses -> buildUserCommandResult(ndefMessageProviders, requestingUser, serverSession, providerResponses));
    }

    /**
     * Every provider is confirmed first, whatever the outcome. Responses are then read in provider
     * order and stop at the first provider whose result is not Ok.
     */
    final CommandResult.UserCommandResult buildUserCommandResult(
            List<CommandProtocolManager.CommandNdefMessageProvider> providerList,
            User user,
            Session session,
            List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>> providerResponses) {
        for (CommandProtocolManager.CommandNdefMessageProvider provider : providerList) {
            provider.confirmCommand();
        }

        // A null response list yields Unauthorized with no extra data.
        if (providerResponses == null) {
            // Without any responses the command is considered unauthorized.
            return new CommandResult.UserCommandResult(user, CommandResult.UserCommandResult.UserCommandResultCode.Unauthorized, null);
        } else {
            // An empty response list never enters the loop, so the result stays TechnicalError.
            CommandResult.UserCommandResult.UserCommandResultCode commandResultCode = CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError;

            // Evaluate the list of responses, get the code and the extra information (if there is something to be parsed).
            Object commandExtraResult = null;
            // Each Ok provider overwrites the extra result. After a failure, the extra result
            // still holds what the last successful provider parsed.
            for (KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>> pair : providerResponses) {
                commandResultCode = processLockResponse(session, pair.getValue());
                if (commandResultCode == CommandResult.UserCommandResult.UserCommandResultCode.Ok) {
                    // Since the command was executed successfully, check if there are certain response items that
                    // should translate into a response object.
                    commandExtraResult = pair.getKey().parseResponses(pair.getValue());
                } else {
                    break;
                }
            }

            // Return the result of the single command that was executed.
            Log.i(TAG, "Command execution completed.");
            return new CommandResult.UserCommandResult(user, commandResultCode, commandExtraResult);
        }
    }

    /**
     * Only called with records present, so the consumer is never handed an empty list from here.
     */
    final static void consumePassThrough(List<PassThroughRecord> passThroughRecords, final PassThroughConsumer passThroughConsumer) {
        // If there where pass-through records extracted from the received response items, forward them to the pass-through consumer.
        if (passThroughRecords.size() > 0) {
            passThroughConsumer.consume(passThroughRecords);
        }
    }

    /**
     * Always throws. An NfcProcessException passes through unchanged and is not sent to analytics.
     * Other errors are logged as handled exceptions and become LockCommunicationError with
     * NfcCommunicationError when the root is an IOException, or TechnicalError otherwise.
     */
    final List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>> mapNfcException(User user, Exception ex) throws Exception {
        // Extract the source exception of the AsyncException if such exception was caught.
        Exception rootEx = (ex instanceof AsyncException) ? ((AsyncException) ex).getSyncSrcException() : ex;

        if (rootEx instanceof NfcProcessException) {
            throw ex;
        }

        if (this.analyticsManager != null) {
            this.analyticsManager.logHandledException(ex);
        }

        if (rootEx instanceof IOException) {
            Log.e(TAG, "NFC communication IO error.", ex);
            throw new NfcProcessException(user, CommandResult.CommandResultCode.LockCommunicationError, CommandResult.UserCommandResult.UserCommandResultCode.NfcCommunicationError);
        } else {
            Log.e(TAG, "NFC communication error.", ex);
            throw new NfcProcessException(user, CommandResult.CommandResultCode.TechnicalError, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
        }
    }

    /**
     * Clearing the holder after release means a repeated call does nothing.
     */
    final static void releaseHandle(Holder holder) {
        if (holder.value != null) {
            ((AsyncMutex.Handle) holder.value).release();
            holder.value = null;
        }
    }

    /**
     * Close errors are mapped to null, so cleanup cannot replace the command's own error.
     */
    final static Promise<Void> closeConnectionAsync(TlcpConnection connection) {
        // Close the connection and ignore any possible errors.
        return connection.closeAsync().catchOnUi(CommandExecutionFacadeImpl::ignoreCloseError);
    }

    final static Void ignoreCloseError(Exception e) {
        return null;
    }

    /**
     * Providers run one after another. Each appends its pair to providerResponses, and that list
     * becomes the result once all have run.
     */
    final Promise<List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>>> executeForeachProviders(
            List<CommandProtocolManager.CommandNdefMessageProvider> ndefMessageProviders,
            Session session,
            TlcpConnection connection,
            User requestingUser,
            CancellationToken cancellationToken,
            final List<PassThroughRecord> passThroughRecords,
            Void unit) {
        final List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>> providerResponses = new ArrayList<>();
        return Async.foreachAsync(
                ndefMessageProviders,
                provider -> executeProvider(session, connection, requestingUser, cancellationToken, passThroughRecords, providerResponses, provider)).asConst(providerResponses);
    }

    /**
     * Repeats the provider's message exchange while the lock asks for a retry, then records the
     * provider with its final response items.
     */
    final Promise<LoopResult> executeProvider(
            Session session,
            TlcpConnection connection,
            User requestingUser,
            CancellationToken cancellationToken,
            final List<PassThroughRecord> passThroughRecords,
            final List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>> providerResponses,
            final CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider) {
        // A single list per provider. sendProviderMessages clears it at the start of each attempt,
        // so only the last attempt's items are recorded.
        final List<Entity> bodyItems = new ArrayList<>();

        return Async.loopAsync(() -> sendProviderMessages(commandNdefMessageProvider, session, connection, requestingUser, bodyItems, cancellationToken, passThroughRecords))
                .continueOnUi(v -> collectRecords(providerResponses, commandNdefMessageProvider, bodyItems, v));
    }

    /**
     * Stores the provider with its item list and returns Continue so the foreach moves on to the
     * next provider.
     */
    final static LoopResult collectRecords(
            List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>> providerResponses,
            CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider,
            List<Entity> bodyItems,
            Void unit) {
        providerResponses.add(new KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>(commandNdefMessageProvider, bodyItems));

        return LoopResult.Continue;
    }

    /**
     * One attempt: fetch the provider's records, split them to fit the connection's maximum size,
     * send each group, then continue the loop only if a response code 9 was seen during this
     * attempt.
     */
    final Promise<LoopResult> sendProviderMessages(
            CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider,
            Session session,
            TlcpConnection connection,
            User requestingUser,
            List<Entity> bodyItems,
            final CancellationToken cancellationToken,
            List<PassThroughRecord> passThroughRecords) {
        // A fresh flag per attempt, so a retry happens only when the latest attempt reported code
        // 9. Pass-through records, unlike body items, are kept across attempts.
        final Holder<Boolean> shouldRetry = new Holder<>(false);

        // Get the NDEF message that should be sent to the lock.
        List<List<byte[]>> commandRecordGroups;
        try {
            // The records are requested anew on every attempt, after a retry as well as the first
            // time.
            List<byte[]> commandRecords = commandNdefMessageProvider.getCommandMessageRecords(
                    session,
                    null);

            // Split the record into sub-sequences that are not larger than the underlying implementation allows.
            commandRecordGroups = splitMessagesBySize(commandRecords, connection.getMaxSize());
        } catch (Exception e) {
            // Provider or split failures are reported as NfcProcessException with TechnicalError.
            // mapNfcException then passes that through unchanged.
            if (this.analyticsManager != null) {
                this.analyticsManager.logHandledException(e);
            }

            Log.e(TAG, "Couldn't retreive command NDEF message.", e);
            return Async.PromiseFromException(new NfcProcessException(requestingUser, CommandResult.CommandResultCode.TechnicalError, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError));
        }

        // Clearing the list of collected response items.
        bodyItems.clear();

        // Send the list of provided records.
        return Async.foreachAsync(commandRecordGroups, sendRecords -> transceiveMessage(connection, commandNdefMessageProvider, cancellationToken, bodyItems, shouldRetry, passThroughRecords, sendRecords))
                .continueOnUi(v -> continueWhileRetry(shouldRetry, v));
    }

    /**
     * Continue repeats the message exchange, and Break ends the provider's loop.
     */
    final static LoopResult continueWhileRetry(Holder<Boolean> holder, Void aVoid) {
        return holder.value ? LoopResult.Continue : LoopResult.Break;
    }

    /**
     * Builds one TLCP message from a group of records, sends it with the provider's certificate
     * store, and collects the reply into the shared lists.
     */
    final static Promise<LoopResult> transceiveMessage(
            final TlcpConnection connection,
            final CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider,
            final CancellationToken cancellationToken,
            final List<Entity> allLockResponseItems,
            final Holder<Boolean> shouldRetry,
            final List<PassThroughRecord> passThroughRecords,
            final List<byte[]> sendRecords) {
        final TapkeyMessage commandMessage = CodecUtils.buildMessageFromRecords(sendRecords);
        return Async.firstAsync(() -> transceiveWithCertificates(connection, commandMessage, commandNdefMessageProvider, cancellationToken))
                .continueOnUi(bodyItems -> collectResponses(allLockResponseItems, shouldRetry, passThroughRecords, bodyItems));
    }

    /**
     * Appends the lock's items to the attempt's collection. It also extracts pass-through records,
     * either sent directly or embedded in push-record response data, and flags a retry on code 9.
     */
    final static LoopResult collectResponses(List<Entity> allLockResponseItems, Holder<Boolean> shouldRetry, List<PassThroughRecord> passThroughRecords, List<Entity> bodyItems) {
        // Adding the items that were returned from the lock to the collected response list.
        allLockResponseItems.addAll(bodyItems);

        if (bodyItems != null) {
            for (Entity bodyItem : bodyItems) {
                if (bodyItem instanceof Response) {
                    // An expired session nonce requires the command-provider's messages to be sent again.
                    Response response = (Response) bodyItem;
                    // Code 9 only sets the flag. The rest of the items are still collected, and
                    // the retry happens after all groups of this attempt were sent.
                    if (response.getResponseCode() == 9) {
                        shouldRetry.value = true;
                        Log.i(TAG, "Session nonce expired. retrying.");
                    }

                    // The extra data of a response may carry a pushed record.
                    Object responseExtraData = response.getExtraData();

                    // Only push-record responses carry an embedded record. Other extra data is
                    // ignored here.
                    if (responseExtraData instanceof GetPushRecordsCommand.ResponseData) {
                        // A single record can be transmitted over the push-records mechanism.
                        GetPushRecordsCommand.ResponseData pushRecordData = (GetPushRecordsCommand.ResponseData) responseExtraData;
                        byte[] capturedEncodedRecord = pushRecordData.getRecord();

                        // Transform a non-empty record to a pass-through record.
                        if (capturedEncodedRecord != null && capturedEncodedRecord.length > 0) {
                            // Decode the received byte-array encoded record.
                            TlcpReader recordReader = new TlcpReader(new ByteArrayInputStream(capturedEncodedRecord));
                            // The bytes are decoded as a TLCP record, and only its type and
                            // payload are kept in the new pass-through record.
                            TapkeyRecord record = TapkeyMessageCodec.readRecord(recordReader);

                            passThroughRecords.add(new PassThroughRecord(record.getRecordType(), record.getPayload()));
                        }
                    }
                }

                // Pass-through records sent by the lock are aggregated to be forwarded to the caller later on.
                if (bodyItem instanceof PassThroughRecord) {
                    // Checked apart from the Response branch, so an item that is a
                    // PassThroughRecord is collected as is.
                    passThroughRecords.add((PassThroughRecord) bodyItem);
                }
            }
        }

        return LoopResult.Continue;
    }

    /**
     * Sends the message's records with the provider's certificate store, so the connection can
     * work with certificates from the lock.
     */
    final static Promise<List<Entity>> transceiveWithCertificates(TlcpConnection connection, TapkeyMessage commandMessage, CommandProtocolManager.CommandNdefMessageProvider commandNdefMessageProvider, CancellationToken cancellationToken) {
        return connection.transceiveAsync(commandMessage.getRecords(), commandNdefMessageProvider.getCertificateStore(), cancellationToken);
    }

    /**
     * The handle is stored before connecting. releaseHandle can then free the mutex even when
     * connectAsync fails.
     */
    final static Promise<Void> storeHandleAndConnect(Holder<AsyncMutex.Handle> mutexHandle, TlcpConnection connection, CancellationToken cancellationToken, AsyncMutex.Handle handle) {
        mutexHandle.value = handle;
        return connection.connectAsync(cancellationToken);
    }

    /**
     * Waits for exclusive use of the target's connection. Waiting can be cut short by the
     * cancellation token.
     */
    final static Promise<AsyncMutex.Handle> enterMutex(AsyncMutex connectionMutex, CancellationToken cancellationToken) {
        return connectionMutex.enterAsync(cancellationToken);
    }

    /**
     * Returns the command's result, or rethrows its failure from result.get, and in both cases
     * logs an analytics event and a timing measure. After a failure, commandResult stays null in
     * those logs.
     */
    final CommandResult buildCommandResult(TlcpConnection lockNdef, long executionBeginTime, String loggingScopeSuffix, AsyncResult<? extends CommandResult> result) {
        // Session and public state are read null-safely, because this also runs after the
        // null-connection early return.
        Session session = (lockNdef != null && lockNdef.getSession() != null) ? lockNdef.getSession() : null;
        PublicState publicState = (session != null) ? session.getPublicState() : null;
        CommandResult commandResult = null;

        long executionEndTime = System.currentTimeMillis();
        // Includes the optional time sync and all lock round trips since executeCommandAsync
        // started.
        long executionTime = executionEndTime - executionBeginTime;

        try {
            commandResult = (CommandResult) result.get();
            return commandResult;
        } finally {
            // Log that the command was executed.
            if (this.analyticsManager != null) {
                // Without a public state there is no lock id, so the lock type is logged as null.
                LockType lockType = (publicState != null)
                        ? this.keyManager.getLockTypeFromKeyGrant(publicState.getId())
                        : null;

                this.analyticsManager.logEvent(
                        LockUtils.createLockCommandEvent(
                                lockNdef,
                                commandResult,
                                loggingScopeSuffix,
                                publicState,
                                lockType,
                                this.deviceManager.isInLockScreen()));

                this.analyticsManager.logTiming(LockUtils.createLockCommandAnalyticsTiming(
                        lockNdef,
                        commandResult,
                        loggingScopeSuffix,
                        publicState,
                        lockType,
                        this.deviceManager.isInLockScreen(),
                        executionTime
                ));
            }
        }
    }
}
