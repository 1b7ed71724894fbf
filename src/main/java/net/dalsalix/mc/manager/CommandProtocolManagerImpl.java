/*
 * Builds the records sent to a lock for a command and runs that command through a CommandTarget,
 * once per user whose crypt artifacts a provider returns. executeCommandAsync picks the path:
 * admin mode sends a plain command, other modes walk the providers in order. For each provider,
 * stored push packages go out first, completed push records are then queried from the lock, and
 * then the command is run for each artifact set. Provider results are folded into one
 * CommandResult, and a control event tells the lock the interaction is over. Shared state lives in
 * Holder objects captured by chained promise continuations.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.manager.CommandProtocolManager.UserCryptArtifacts.CryptArtifactsResult;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CommandResult.CommandResultCode;
import net.dalsalix.mc.model.CommandResult.UserCommandResult;
import net.dalsalix.mc.model.CommandResult.UserCommandResult.UserCommandResultCode;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.AuthRefCodec;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.ControlEventCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.codec.WrappedRecord;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.AuthRef;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.ControlEvent;
import net.dalsalix.mc.tlcp.model.ControlEvent.EventType;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

/**
 * Implements CommandProtocolManager on top of a ServerClock, an AnalyticsManager, a UserManager
 * and a KeyManager given at construction; the class keeps no other mutable instance state, so
 * per-call state is held in local holders.
 */
public class CommandProtocolManagerImpl implements CommandProtocolManager {
    /**
     * Log tag taken from the simple class name, used for every Log call in this class.
     */
    private static final String TAG = CommandProtocolManagerImpl.class.getSimpleName();

    /**
     * Bound used by queryCompletedPushRecordsFromLock when it is started with an iteration count:
     * starting at 0, the first Ok reply makes the next iteration 1, and 1 >= 1 stops the loop, so
     * only one GetPushRecords query is sent before a command.
     */
    public static final int MAX_PRE_COMMAND_QUERY_ITERATIONS = 1;
    /**
     * Used only to read the best known server time when deciding whether a grant is not yet valid.
     */
    private final ServerClock serverClock;
    /**
     * May be null; every use checks it before logging a handled exception.
     */
    private final AnalyticsManager analyticsManager;
    private final UserManager userManager;
    private final KeyManager keyManager;

    /**
     * Initializes a new instance of the {@link CommandProtocolManagerImpl} class.
     */
    public CommandProtocolManagerImpl(ServerClock serverClock,
                                      AnalyticsManager analyticsManager, UserManager userManager,
                                      KeyManager keyManager) {
        this.serverClock = serverClock;
        this.analyticsManager = analyticsManager;
        this.userManager = userManager;
        this.keyManager = keyManager;
    }

    @Override
    public List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider() {
        // The user list is read once here and captured by both providers, so users added after
        // this call are not seen by them.
        final List<User> users = userManager.getUsers();

        // Returns two providers in a fixed order. The first serves push packages and crypt
        // artifacts already cached locally; the second asks the key manager for new or renewed
        // artifacts. executeCommandPerUserAsync tries them in this order and moves to the second
        // only if the first did not succeed.
        List<CryptArtifactsProvider> cryptArtifactsProviders = Arrays.asList(
                new CryptArtifactsProvider() {
                    @Override
                    public List<PushPackage> getPushRecords(byte[] publicStateId) {
                        // Push packages are keyed by the public state id encoded as Base64 without
                        // line breaks; confirmPushRecords uses the same key to delete them once
                        // the lock has accepted them.
                        String publicStateGuid = Base64.encodeToString(publicStateId, Base64.NO_WRAP);
                        return keyManager.getPushPackages(publicStateGuid);
                    }

                    @Override
                    public void confirmPushRecords(byte[] publicStateId) {
                        String publicStateGuid = Base64.encodeToString(publicStateId, Base64.NO_WRAP);
                        // Called from the push-record provider's confirmCommand, so packages are
                        // deleted only after the command target confirms the delivery.
                        keyManager.deletePushPackages(publicStateGuid);
                    }

                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] publicStateId, Long clientRCLSerialNumber, Session session, CancellationToken cancellationToken) {
                        // Only cached artifacts are returned here, each wrapped in an
                        // already-completed promise, so this provider never waits on the network.
                        // Users with nothing cached are left out of the list.
                        String publicStateGuid = Base64.encodeToString(publicStateId, Base64.NO_WRAP);
                        // One spare slot is reserved for the device-level artifacts added below
                        // with a null user.
                        List<UserCryptArtifacts> userCryptArtifacts = new ArrayList<>(users.size() + 1);
                        for (User user : users) {
                            CryptArtifacts cryptArtifactsFromCache = keyManager.getCryptArtifactsFromCache(user, publicStateGuid);
                            if (cryptArtifactsFromCache != null) {
                                UserCryptArtifacts currentCryptArtifacts = new UserCryptArtifacts(user, Async.PromiseFromResult(new UserCryptArtifacts.CryptArtifactsResult(cryptArtifactsFromCache, false)));
                                userCryptArtifacts.add(currentCryptArtifacts);
                            }
                        }

                        // Artifacts not tied to a user are looked up with a null user and added
                        // last with a null user; the caller treats that entry like any other.
                        CryptArtifacts cryptArtifactsFromCache = keyManager.getCryptArtifactsForDevice(null, publicStateGuid);
                        if (cryptArtifactsFromCache != null) {
                            UserCryptArtifacts currentCryptArtifacts = new UserCryptArtifacts(null, Async.PromiseFromResult(new UserCryptArtifacts.CryptArtifactsResult(cryptArtifactsFromCache, false)));
                            userCryptArtifacts.add(currentCryptArtifacts);
                        }

                        return userCryptArtifacts;
                    }

                    @Override
                    public void invalidateCryptArtifacts(User user, CryptArtifacts cryptArtifacts) {
                        // Deletes the key identified by the lock id and artifacts id; for
                        // device-level artifacts the user id and mobile id are passed as null.
                        keyManager.deleteKey(user == null ? null : user.getId(), user == null ? null : user.getMobileId(), cryptArtifacts.getLockId(), cryptArtifacts.getId());
                    }
                },
                new CryptArtifactsProvider() {
                    // This provider has no push packages, so createPushRecordCommands returns null
                    // for it and no push message is sent before its command.
                    @Override
                    public List<PushPackage> getPushRecords(byte[] publicStateId) {
                        return null;
                    }

                    @Override
                    public void confirmPushRecords(byte[] publicStateId) {
                    }

                    @Override
                    public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] publicStateId, Long clientRCLSerialNumber, Session session, CancellationToken cancellationToken) {
                        // The lock's current time from the session's public state is passed as the
                        // time the artifacts must be valid at; without a session or public state
                        // it stays null.
                        Date validAt = null;
                        if (session != null && session.getPublicState() != null) {
                            validAt = session.getPublicState().getNow().toDate();
                        }
                        String publicStateGuid = Base64.encodeToString(publicStateId, Base64.NO_WRAP);
                        List<UserCryptArtifacts> userCryptArtifacts = new ArrayList<>(users.size());
                        for (final User user : users) {
                            // One query is started per user, including users the first provider
                            // already served; the reply is converted on the UI thread into a
                            // CryptArtifactsResult. A null query result becomes a null
                            // CryptArtifactsResult, which executeCommandAsyncInner treats like no
                            // artifacts.
                            Promise<UserCryptArtifacts.CryptArtifactsResult> cryptArtifactsPromise = keyManager.queryNewOrRenewCryptArtifactsAsync(user.getId(), user.getMobileId(), publicStateGuid, clientRCLSerialNumber, validAt, cancellationToken)
                                    .continueOnUi(new Func1<QueryCryptArtifactsResult, UserCryptArtifacts.CryptArtifactsResult, Exception>() {
                                        @Override
                                        public UserCryptArtifacts.CryptArtifactsResult invoke(QueryCryptArtifactsResult queryResult) {
                                            if (queryResult == null) {
                                                return null;
                                            }

                                            // The second constructor argument is true only when
                                            // the query was answered from cache; the
                                            // cached-provider above always passes false.
                                            if (queryResult.isFromCache()) {
                                                return new UserCryptArtifacts.CryptArtifactsResult(queryResult.getCryptArtifacts(), true);
                                            } else {
                                                return new UserCryptArtifacts.CryptArtifactsResult(queryResult.getCryptArtifacts(), false);
                                            }
                                        }
                                    });
                            UserCryptArtifacts currentCryptArtifacts = new UserCryptArtifacts(user, cryptArtifactsPromise);
                            userCryptArtifacts.add(currentCryptArtifacts);
                        }

                        return userCryptArtifacts;
                    }

                    @Override
                    public void invalidateCryptArtifacts(User user, CryptArtifacts cryptArtifacts) {
                        keyManager.deleteKey(user == null ? null : user.getId(), user == null ? null : user.getMobileId(), cryptArtifacts.getLockId(), cryptArtifacts.getId());
                    }
                });

        return cryptArtifactsProviders;
    }

    /**
     * Wraps one fixed set of artifacts in a single provider with no user, no push packages and no
     * invalidation, so a command can be run with artifacts supplied by the caller.
     */
    @Override
    public List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(final CryptArtifacts cryptArtifacts) {
        return Arrays.asList(new CryptArtifactsProvider() {
            @Override
            public List<PushPackage> getPushRecords(byte[] publicStateId) {
                return null;
            }

            @Override
            public void confirmPushRecords(byte[] publicStateId) {
            }

            @Override
            public List<UserCryptArtifacts> getUserCryptArtifacts(byte[] publicStateId, Long clientRCLSerialNumber, Session session, CancellationToken cancellationToken) {
                // The same artifacts are returned on every call, whatever public state or
                // revocation list serial the lock reports.
                return Collections.singletonList(new UserCryptArtifacts(null, Async.PromiseFromResult(new UserCryptArtifacts.CryptArtifactsResult(cryptArtifacts, false))));
            }

            @Override
            public void invalidateCryptArtifacts(User user, CryptArtifacts cryptArtifacts) {
            }
        });
    }

    @Override
    public CryptArtifactsAndNdefMessages createCommandNdef(final PublicState publicState, final Command command, User user, final CryptArtifacts cryptArtifacts, boolean isLastUser) {
        try {
            // Lock mode 1 is treated as admin mode, which sends the command without the per-key
            // crypt container.
            final boolean isAdminMode = publicState.getLockMode() == 1;
            List<CommandNdefMessageProvider> ndefMessages;
            if (cryptArtifacts != null) {
                try {
                    ndefMessages = createCommandNdefMessages(isAdminMode, publicState.getProtocolVersion(), cryptArtifacts, command, publicState.getRevocationListSerialNumber(), isLastUser);
                    return new CryptArtifactsAndNdefMessagesImpl(cryptArtifacts, ndefMessages);
                } catch (Exception e) {
                    if (analyticsManager != null) {
                        analyticsManager.logHandledException(e);
                    }

                    Log.e(TAG, "Couldn't create command NDEF message.", e);
                    // Any failure while building the messages is logged and turned into an
                    // NfcProcessException with TechnicalError; analyzeUserAsyncResultAsync later
                    // unwraps it and keeps the user given here.
                    throw new NfcProcessException(user, null, UserCommandResultCode.TechnicalError);
                }
            } else {
                try {
                    ndefMessages = createCommandNdefMessages(isAdminMode, publicState.getProtocolVersion(), null, command, publicState.getRevocationListSerialNumber(), isLastUser);
                    return new CryptArtifactsAndNdefMessagesImpl(null, ndefMessages);
                } catch (Exception e) {
                    if (analyticsManager != null) {
                        analyticsManager.logHandledException(e);
                    }

                    Log.e(TAG, "Couldn't create command NDEF message.", e);
                    // Without artifacts there is no user to attach, so the exception carries a
                    // null user.
                    throw new NfcProcessException(null, null, UserCommandResultCode.TechnicalError);
                }
            }
        } catch (Throwable t) {
            // The outer catch lets the checked exceptions thrown above leave a method that
            // declares none, using sneakyThrow's unchecked cast.
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds the ordered list of message providers for one command: an optional message of server
     * items, an optional message with the revocation list, and last the command message itself.
     * The command target is handed the whole list and works through it.
     */
    private List<CommandNdefMessageProvider> createCommandNdefMessages(final boolean isAdminMode, final int protocolVersion,
                                                                       final CryptArtifacts cryptArtifacts, final Command command,
                                                                       Long lastSyncedRclSerialNumber, boolean isLastUser) throws ProtocolException {
        List<CommandNdefMessageProvider> messages = new ArrayList<>();

        // server items and the revocation list are passed through as they are.
        List<byte[]> passThroughRecords = new ArrayList<>();

        // Without artifacts only the command message is produced, with no server items and no
        // revocation list.
        if (cryptArtifacts != null) {
            addPassThroughRecords(passThroughRecords, cryptArtifacts.getServerItems());
            if (passThroughRecords.size() > 0) {
                messages.add(identity(passThroughRecords));
            }

            // The list can be cleared and reused because identity copies the records into its own
            // list before returning.
            passThroughRecords.clear();

            // The revocation list is sent only when the lock's last synced serial is unknown or
            // older. For example, lock serial 5 and artifacts serial 7 sends it, while 7 and 7
            // skips it.
            if (cryptArtifacts.getRevocationList() != null && 
                    (lastSyncedRclSerialNumber == null 
                        || lastSyncedRclSerialNumber < cryptArtifacts.getRclSerialNumber())) {
                addPassThroughRecords(passThroughRecords, new byte[][]{cryptArtifacts.getRevocationList()});
                if (passThroughRecords.size() > 0) {
                    messages.add(identity(passThroughRecords));
                }
                passThroughRecords.clear();
            }
        }

        // The command is serialized once with the lock's protocol version; each call to
        // getCommandMessageRecords reuses these bytes and only the wrapping around them changes.
        final byte[] commandBytes = CodecUtils.Serialize(new CommandCodec(protocolVersion), command);

        messages.add(new CommandNdefMessageProvider() {

            // Created once per command provider and used both by the crypt container codec below
            // and by callers through getCertificateStore.
            private final CertificateStore certificateStore = getCertificateStoreForCryptArtifacts(cryptArtifacts);

            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer commandCounter) throws ProtocolException {
                List<byte[]> recordBytes = new ArrayList<>();
                if (cryptArtifacts != null) {
                    // Mobile artifacts, when present, go before the command record within the same
                    // message.
                    addPassThroughRecords(recordBytes, cryptArtifacts.getMobileArtifacts());
                }

                TapkeyRecord commandRecord = new TapkeyRecord(RecordType.Command, commandBytes);

                // Outside admin mode the artifacts and their key must be present, as the key
                // reference is read from them unchecked.
                if (!isAdminMode) {

                    // With a command counter, the command is first packed together with an AuthRef
                    // record built from the key reference and that counter into one message
                    // record, and that message is what gets encrypted below.
                    if (commandCounter != null) {
                        AuthRef authRef = new AuthRef(cryptArtifacts.getKey().getKeyRef(), commandCounter);
                        byte[] authRefBytes = CodecUtils.Serialize(new AuthRefCodec(), authRef);

                        TapkeyRecord authRefRecord = new TapkeyRecord(RecordType.AuthRef, authRefBytes);

                        TapkeyMessage cryptContainer = new TapkeyMessage(Arrays.asList(authRefRecord, commandRecord));

                        byte[] cryptContainerBytes = CodecUtils.Serialize(new TapkeyMessageCodec(), cryptContainer);
                        commandRecord = new TapkeyRecord(RecordType.Message, cryptContainerBytes);
                    }

                    // The inner record is wrapped for the key named by its reference; the session
                    // nonce is included when a session exists and null otherwise.
                    WrappedRecord wrappedRecord = new WrappedRecord(true, true, cryptArtifacts.getKey().getKeyRef(), CodecUtils.SerializeRecord(commandRecord), session == null ? null : session.getSessionNonce().getNonce());

                    // Serializing through CryptContainerCodec with this provider's certificate
                    // store, which only yields the key whose reference matches the artifacts' key.
                    byte[] wrappedRecordBytes = CodecUtils.Serialize(new CryptContainerCodec(certificateStore, protocolVersion), wrappedRecord);
                    commandRecord = new TapkeyRecord(RecordType.CryptContainer, wrappedRecordBytes);
                }

                // Exactly one command record ends the list, whether it is the plain command, the
                // crypt container, or the container around the AuthRef message.
                recordBytes.add(CodecUtils.SerializeRecord(commandRecord));

                Log.d(TAG, "Created command NDEF messages. Crypt artifacts valid before " + (cryptArtifacts == null ? "-" : cryptArtifacts.getValidBefore()));

                return recordBytes;
            }

            @Override
            public Object parseResponses(List<? extends Entity> entities) {
                // Returns the first response carrying trigger-lock data, as its custom data, or
                // rebind data, as the whole extra data object; other entities are skipped, and
                // null is returned if none match.
                for (Entity entity : entities) {
                    if (entity instanceof Response) {
                        Response response = (Response) entity;
                        if (response.getExtraData() instanceof TriggerLockCommand.ResponseData) {
                            return ((TriggerLockCommand.ResponseData) response.getExtraData()).getCustomData();
                        } else if (response.getExtraData() instanceof RebindCommand.ResponseData) {
                            return response.getExtraData();
                        }
                    }
                }
                return null;
            }

            @Override
            public void confirmCommand() {
            }

            @Override
            public CertificateStore getCertificateStore() {
                return certificateStore;
            }
        });

        return messages;
    }

    private static CommandNdefMessageProvider identity(List<byte[]> records) {
        // Takes a copy so that callers may clear or reuse their list after this returns.
        final List<byte[]> localRecords = new ArrayList<>(records);

        // Sends fixed records as they are: nothing is parsed from the reply, nothing is confirmed,
        // and no certificate store is offered.
        return new CommandNdefMessageProvider() {
            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer commandCounter) {
                return localRecords;
            }

            @Override
            public Object parseResponses(List<? extends Entity> entities) {
                return null;
            }

            @Override
            public void confirmCommand() {
            }

            @Override
            public CertificateStore getCertificateStore() {
                return null;
            }
        };
    }

    /**
     * The store only ever hands out the single key of the given artifacts, and only when the
     * requested reference has the same bytes as that key's reference; any other request gets null.
     */
    private CertificateStore getCertificateStoreForCryptArtifacts(final CryptArtifacts cryptArtifacts) {
        return new CertificateStore() {
            @Override
            public SymmetricKey readSymmetricKey(byte[] keyRef) {
                if (cryptArtifacts == null) {
                    return null;
                }

                // Arrays.equals compares the reference bytes by content, not by array identity.
                if (!Arrays.equals(cryptArtifacts.getKey().getKeyRef(), keyRef)) {
					/*
					 * The key that the action point requested isn't the key identified by cryptArtifacts.
					 */
                    return null;
                }

                SymmetricKey symmetricKey = cryptArtifacts.getKey();
                if (symmetricKey == null) {
                    return null;
                }

                return symmetricKey;
            }
        };
    }

    /**
     * A null array adds nothing, so callers can pass optional artifact fields without checking
     * them first.
     */
    private static void addPassThroughRecords(List<byte[]> recordBytes, byte[][] passThroughRecords) {
        if (passThroughRecords == null) {
            return;
        }

        recordBytes.addAll(Arrays.asList(passThroughRecords));
    }

    /**
     * Tries the providers one after another until one gives a final result. For each one it sends
     * stored push packages, asks the lock once for completed push records, then runs the command
     * for every artifact set of that provider. The failed per-user results are passed on to the
     * next provider.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(
            final CommandTarget target, final Session session, final Command command, final List<CryptArtifactsProvider> cryptArtifactsProvider,
            final CancellationToken cancellationToken) {

        // Fixes the provider count up front so each iteration can tell whether it is the last.
        final int size = cryptArtifactsProvider.size();

        // Holders carry state between the asynchronous iterations: the number of providers
        // started, the per-user results of the previous provider, and the final result read after
        // the loop.
        final Holder<Integer> counter = new Holder<Integer>(0);
        final Holder<Map<User, CommandResult.UserCommandResult>> userCommandResultMapHolder = new Holder<>();
        final Holder<CommandResult> commandResultHolder = new Holder<>();

        // Async.foreachAsync runs the callback for one provider at a time, moving on after a
        // Continue and stopping after a Break.
        return Async.foreachAsync(cryptArtifactsProvider, new Func1<CryptArtifactsProvider, Promise<LoopResult>, Exception>() {
            @Override
            public Promise<LoopResult> invoke(final CryptArtifactsProvider provider) {

                // Counter runs from 1 to size, so with 2 providers the second call sees 2 == 2 and
                // is the last.
                counter.value++;
                final boolean isLast = counter.value == size;

                Log.d(TAG, "Iterating crypt artifacts: Next");

                List<CommandNdefMessageProvider> pushRecords;
                try {
                    // A serialization failure for push records fails the whole command promise
                    // instead of moving to the next provider.
                    pushRecords = createPushRecordCommands(session, provider);
                } catch (ProtocolException e) {
                    return Async.PromiseFromException(e);
                }

                Promise<Void> pushRecordsPromise;
                // Push records are sent as a separate exchange before the command; with none, an
                // already completed promise keeps the chain the same shape.
                if (pushRecords != null && pushRecords.size() > 0) {
                    pushRecordsPromise = target.executeCommandAsync(
                            session, null, pushRecords, cancellationToken).asVoid();
                } else {
                    pushRecordsPromise = Async.PromiseFromResult((Void) null);
                }

                return pushRecordsPromise
                        .continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>() {
                            @Override
                            public Promise<Void> invoke(Void unit) {
                                // Starts at iteration 0, so with MAX_PRE_COMMAND_QUERY_ITERATIONS
                                // of 1 at most one query for completed push records is sent before
                                // the command.
                                return queryCompletedPushRecordsFromLock(
                                        target, session, 0, cancellationToken);
                            }
                        }).continueAsyncOnUi(new Func1<Void, Promise<CommandResult>, Exception>() {
                            public Promise<CommandResult> invoke(Void unit) {
                                // The previous provider's per-user results are passed in so a user
                                // whose artifacts are unchanged keeps that earlier result instead
                                // of repeating the command.
                                return executeCommandPerUserAsync(target, session, command, provider, userCommandResultMapHolder.value, isLast, cancellationToken);
                            }
                        }).continueAsyncOnUi(new Func1<CommandResult, Promise<LoopResult>, Exception>() {

                            @Override
                            public Promise<LoopResult> invoke(final CommandResult commandResult) throws Exception {
                                Log.d(TAG, "Iterating crypt artifacts: result: " + commandResult.getCommandResultCode());

                                // try the next provider unless the command succeeded, the lock couldn't be reached or this is the last provider.
                                if (commandResult.getCommandResultCode() != CommandResultCode.Ok
                                        && commandResult.getCommandResultCode() != CommandResultCode.LockCommunicationError
                                        && !isLast) {

                                    Log.d(TAG, "Iterating crypt artifacts: try next");

                                    // Only results with a user are kept, keyed by User; the
                                    // device-level result with a null user is not carried forward.
                                    Map<User, CommandResult.UserCommandResult> resultMap = new HashMap<>();
                                    if (commandResult.getUserCommandResults() != null) {
                                        for (CommandResult.UserCommandResult uc : commandResult.getUserCommandResults()) {
                                            if (uc.getUser() != null) {
                                                resultMap.put(uc.getUser(), uc);
                                            }
                                        }
                                    }

                                    // Replaces, not merges, the map, so only the most recent
                                    // provider's results are offered to the next one.
                                    userCommandResultMapHolder.value = resultMap;

                                    return Async.PromiseFromResult(LoopResult.Continue);
                                } else {

                                    Log.d(TAG, "Iterating crypt artifacts: completed; sending control event: completed");

                                    // The control event is sent only once, when the loop ends. Its
                                    // outcome is ignored: the continuation runs with the async
                                    // result whether sending succeeded or failed.
                                    return sendControlEventAsync(session, target, getControlEventType(commandResult), session.isBiDirectional(), cancellationToken)
                                            .continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Void>, LoopResult, Exception>() {

                                                @Override
                                                public LoopResult invoke(AsyncResult<? extends Void> asyncResult) {
                                                    Log.d(TAG, "Iterating crypt artifacts: completed; control event sucessfully sent.");

                                                    // Storing the result here is what the final
                                                    // continuation returns; the last provider always
                                                    // takes this branch, as isLast forces it.
                                                    commandResultHolder.value = commandResult;

                                                    return LoopResult.Break;
                                                }

                                            });
                                }
                            }
                        });
            }
        }).
                continueOnUi(new Func1<Void, CommandResult, Exception>() {

                    @Override
                    public CommandResult invoke(Void unit) {
                        // Holds the result saved in the loop's final iteration, or null if no
                        // iteration reached it.
                        return commandResultHolder.value;
                    }

                });
    }

    /**
     * Maps the aggregated result code to the control event sent at the end: Ok means completed,
     * the two unauthorized codes mean completed unauthorized, and every other code means completed
     * with an error.
     */
    private EventType getControlEventType(CommandResult commandResult) {
        switch (commandResult.getCommandResultCode()) {
            case Ok:
                return EventType.UserInteractionCompleted;

            case Unauthorized:
            case Unauthorized_NotYetValid:
                return EventType.UserInteractionCompletedUnauthorized;

            default:
                return EventType.UserInteractionCompletedWithError;
        }
    }

    /**
     * Asks the lock for completed push records while the session is bidirectional and reports more
     * of them. Each Ok reply repeats the query; a non-Ok reply ends it. With a null iteration
     * there is no limit, otherwise the count is checked against MAX_PRE_COMMAND_QUERY_ITERATIONS.
     */
    private Promise<Void> queryCompletedPushRecordsFromLock(
            final CommandTarget commandTarget, final Session session, final Integer iteration,
            final CancellationToken cancellationToken) {

        if (session.isBiDirectional() && session.isHasMoreCompletedPushRecords()) {

            // The record is built when the target asks for it, using the protocol version of the
            // session it passes in at that time.
            return commandTarget.executeCommandAsync(session, null,
                    Collections.singletonList(new CommandNdefMessageProvider() {
                        @Override
                        public List<byte[]> getCommandMessageRecords(Session session, Integer commandCounter) throws ProtocolException {
                            return Collections.singletonList(CodecUtils.SerializeRecord(
                                    createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
                        }

                        @Override
                        public Object parseResponses(List<? extends Entity> responses) {
                            return null; // There is nothing to parse.
                        }

                        @Override
                        public void confirmCommand() {

                        }

                        @Override
                        public CertificateStore getCertificateStore() {
                            return null;
                        }
                    }), cancellationToken)

                    .continueAsyncOnUi(new Func1<UserCommandResult, Promise<Void>, Exception>() {

                        @Override
                        public Promise<Void> invoke(UserCommandResult commandResult) {

                            // A reply that is not Ok ends the loop quietly with a completed
                            // promise instead of an error.
                            if (commandResult.getUserCommandResultCode() != UserCommandResultCode.Ok) {
                                return Async.PromiseFromResult((Void) null);
                            }

                            // Iteration 0 becomes 1 here, which already reaches the limit of 1 and
                            // stops before a second query.
                            Integer newIteration = null;
                            if (iteration != null) {
                                newIteration = iteration + 1;
                                if (newIteration >= MAX_PRE_COMMAND_QUERY_ITERATIONS) {
                                    return Async.PromiseFromResult((Void) null);
                                }
                            }

                            return queryCompletedPushRecordsFromLock(
                                    commandTarget, session, newIteration, cancellationToken);
                        }

                    });

        } else {

            return Async.PromiseFromResult((Void) null);

        }
    }

    /**
     * Builds a GetPushRecords command with no argument, serialized for the given protocol version;
     * it is used by the push-record query, the push-package message and the control event message.
     */
    private TapkeyRecord createGetPushRecordsCommandRecord(int protocolVersion) throws ProtocolException {
        Command command = new GetPushRecordsCommand(null);
        byte[] commandBytes = CodecUtils.Serialize(new CommandCodec(protocolVersion), command);

        return new TapkeyRecord(RecordType.Command, commandBytes);
    }

    /**
     * Sends the control event as one message, followed, from protocol version 8 on a bidirectional
     * session, by a GetPushRecords command in the same message. Any exception, whether from
     * building the records or thrown synchronously by the target, is logged and turned into a
     * completed promise, so it never fails the command.
     */
    private Promise<Void> sendControlEventAsync(final Session session, final CommandTarget target, final ControlEvent.EventType eventType,
                                                final boolean isBiDirectional, final CancellationToken cancellationToken) {
        try {
            List<byte[]> recordBytes = new ArrayList<>(2);

            byte[] eventTypeBytes = CodecUtils.Serialize(new ControlEventCodec(), new ControlEvent(eventType));
            recordBytes.add(CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.ControlEvent, eventTypeBytes)));

            // The isBiDirectional argument is what the caller passes; the protocol version is
            // always read from the session.
            if (isBiDirectional && session.getPublicState().getProtocolVersion() >= 8) {
                recordBytes.add(CodecUtils.SerializeRecord(createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
            }

            final CommandNdefMessageProvider ndefMessageProvider = identity(recordBytes);

            return target.executeCommandAsync(
                    session, null, Collections.singletonList(ndefMessageProvider), cancellationToken).asVoid();
        } catch (Exception e) {
            Log.e(TAG, "Couldn't send control event " + eventType + ".", e);
            return Async.PromiseFromResult(null);
        }
    }

    /**
     * Wraps a provider's stored push packages in one message provider, or returns null when there
     * are none, so callers can skip the exchange.
     */
    private List<CommandNdefMessageProvider> createPushRecordCommands(Session session, CryptArtifactsProvider cryptArtifactsProvider) throws ProtocolException {
        List<PushPackage> pushRecords = cryptArtifactsProvider.getPushRecords(session.getPublicState().getId());
        if (pushRecords == null || pushRecords.size() == 0) {
            return null;
        }

        return Collections.singletonList(new CommandNdefMessageProvider() {
            @Override
            public List<byte[]> getCommandMessageRecords(Session session, Integer commandCounter) throws ProtocolException {
                List<byte[]> records = new ArrayList<>();
                for (PushPackage pp : pushRecords) {
                    records.add(pp.getRecord());
                }

                // Reads the flag from the session passed to this method, which shadows the outer
                // session, so it reflects the session state at send time.
                if (session.isHasMoreCompletedPushRecords()) {
                    records.add(CodecUtils.SerializeRecord(
                            createGetPushRecordsCommandRecord(session.getPublicState().getProtocolVersion())));
                }

                return records;
            }

            @Override
            public Object parseResponses(List<? extends Entity> responses) {
                return null;
            }

            @Override
            public void confirmCommand() {
                // Uses the session captured when the provider was created; for the cached provider
                // this deletes the stored packages for that public state.
                cryptArtifactsProvider.confirmPushRecords(session.getPublicState().getId());
            }

            @Override
            public CertificateStore getCertificateStore() {
                return null;
            }
        });
    }

    /**
     * Serializes any command into a plain Command record for the given protocol version, with no
     * crypt container around it.
     */
    @Override
    public TapkeyRecord createSimpleCommandRecord(int protocolVersion, Command command) throws ProtocolException {
        byte[] commandBytes = CodecUtils.Serialize(new CommandCodec(protocolVersion), command);

        return new TapkeyRecord(RecordType.Command, commandBytes);
    }

    @Override
    public Promise<CommandResult> executeCommandAsync(
            final CommandTarget target, final Session session, final Command command, final List<CryptArtifactsProvider> cryptArtifactsProvider,
            final CancellationToken cancellationToken) {

        // Lock mode 1 is read as admin mode, which decides both the lock mode check below and the
        // path taken.
        final boolean isAdminMode = session.getPublicState().getLockMode() == 1;

        // A command with no admin mode requirement runs in either mode; otherwise a mismatch
        // returns WrongLockMode at once, with no response data and no user results, and nothing is
        // sent to the lock.
        if (command.getRequiresAdminMode() != null) {
            if (isAdminMode != command.getRequiresAdminMode().booleanValue()) {
                return Async.PromiseFromResult(new CommandResult(
                        isAdminMode,
                        session.getPublicState().getNow().toDate(),
                        session.getInitiatedTime(),
                        CommandResultCode.WrongLockMode,
                        null,
                        null,
                        session.getPublicState()));
            }
        }

        // Outside admin mode the command is tried per provider and per user; admin mode runs it
        // once with no artifacts and no user.
        if (!isAdminMode) {
            return executeCommandPerUserAsync(target, session, command, cryptArtifactsProvider, cancellationToken);
        } else {

            // Null artifacts make executeCommandAsyncInner build a plain command; finalUser is
            // true because this is the only attempt.
            return executeCommandAsyncInner(target, session, command, null, null, true, cancellationToken)
                    .continueOnUi(new Func1<CryptArtifactsAndUserCommandResult, CommandResult, Exception>() {

                        @Override
                        public CommandResult invoke(CryptArtifactsAndUserCommandResult result) {
                            CommandResultCode commandResultCode;

                            // Only an Ok reply maps to Ok; every other outcome here is reported as
                            // LockCommunicationError.
                            if (result != null && result.getUserCommandResult().getUserCommandResultCode() == UserCommandResult.UserCommandResultCode.Ok) {
                                commandResultCode = CommandResultCode.Ok;
                            } else {
                                commandResultCode = CommandResultCode.LockCommunicationError;
                            }

                            return new CommandResult(
                                    session.getPublicState().getLockMode() == 1,
                                    session.getPublicState().getNow().toDate(),
                                    session.getInitiatedTime(),
                                    commandResultCode,
                                    result.getUserCommandResult().getResponseData(),
                                    null,
                                    session.getPublicState());
                        }
                    });
        }
    }

    /**
     * Brings the lock up to date without running a command: the push packages of all providers go
     * in one exchange, then completed push records are queried with no iteration limit.
     */
    @Override
    public Promise<Void> syncLockAsync(final CommandTarget commandTarget, final Session session, final List<CryptArtifactsProvider> cryptArtifactsProviders, final CancellationToken cancellationToken) {

        List<CommandNdefMessageProvider> providers = new ArrayList<>();
        try {
            // Providers are visited in list order; one that throws ProtocolException fails the
            // sync before anything is sent.
            if (cryptArtifactsProviders != null) {
                for (CryptArtifactsProvider cryptArtifactsProvider : cryptArtifactsProviders) {
                    List<CommandNdefMessageProvider> pushRecords = createPushRecordCommands(session, cryptArtifactsProvider);
                    if (pushRecords != null) {
                        providers.addAll(pushRecords);
                    }
                }
            }
        } catch (ProtocolException e) {
            return Async.PromiseFromException(e);
        }

        Promise<Void> pushRecordsPromise = null;
        if (providers != null && providers.size() > 0) {
            pushRecordsPromise = commandTarget.executeCommandAsync(
                    session, null, providers, cancellationToken).asVoid();
        } else {
            pushRecordsPromise = Async.PromiseFromResult((Void) null);
        }

        return pushRecordsPromise
                .continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>() {
                    @Override
                    public Promise<Void> invoke(Void unit) {
                        // A null iteration means the query repeats as long as each reply is Ok and
                        // the session still reports more records.
                        return queryCompletedPushRecordsFromLock(
                                commandTarget, session, null, cancellationToken);
                    }
                });
    }


    /**
     * Runs the command for every artifact set of one provider and reduces the per-user replies to
     * one CommandResult. finalProvider is true only for the last provider, and just the last
     * artifact set of that provider is marked as the final user.
     */
    private Promise<CommandResult> executeCommandPerUserAsync(
            final CommandTarget target, final Session session, final Command command, final CryptArtifactsProvider provider,
            final Map<User, CommandResult.UserCommandResult> existingUserResults, final boolean finalProvider, final CancellationToken cancellationToken) {


        try {

            final PublicState publicState = session.getPublicState();

            // The public state's revocation list serial is passed so a provider can fetch
            // artifacts that fit the lock's list.
            List<UserCryptArtifacts> cryptArtifacts = provider.getUserCryptArtifacts(
                    publicState.getId(), publicState.getRevocationListSerialNumber(), session, cancellationToken);

            List<Promise<CryptArtifactsAndUserCommandResult>> promises = new ArrayList<>(cryptArtifacts.size());

            final int size = cryptArtifacts.size();
            int counter = 0;
            for (final UserCryptArtifacts artifacts : cryptArtifacts) {

                // An earlier result is only looked up for entries with a user; null-user entries
                // always start fresh.
                UserCommandResult existingResult = null;
                if (existingUserResults != null && artifacts.getUser() != null) {
                    existingResult = existingUserResults.get(artifacts.getUser());
                }

                // For 3 artifact sets on the last provider, counter values 0, 1 and 2 give false,
                // false and true, so only the third attempt is final.
                Promise<CryptArtifactsAndUserCommandResult> directPromise = executeCommandAsyncInner(target, session, command, artifacts, existingResult, finalProvider && counter == size - 1, cancellationToken);
                promises.add(directPromise.continueOnUi(new Func1<CryptArtifactsAndUserCommandResult, CryptArtifactsAndUserCommandResult, Exception>() {
                    @Override
                    public CryptArtifactsAndUserCommandResult invoke(CryptArtifactsAndUserCommandResult result) {

                        // Runs after each attempt so that a BindingError invalidates that user's
                        // artifacts before the results are combined.
                        processUserCommandResult(provider, artifacts, result.getUserCommandResult());

                        return result;
                    }
                }));

                counter++;
            }

            // whenAllWithAsyncResults waits for every attempt and keeps failures as results, so
            // one failed user does not hide the others.
            return Async
                    .whenAllWithAsyncResults(promises)
                    .continueAsyncOnUi(new Func1<List<AsyncResult<? extends CryptArtifactsAndUserCommandResult>>, Promise<CommandResult>, Exception>() {

                        @Override
                        public Promise<CommandResult> invoke(List<AsyncResult<? extends CryptArtifactsAndUserCommandResult>> resultList) {
                            final Holder<CommandResultCode> codeHolder = new Holder<>();
                            final Holder<Object> responseHolder = new Holder<>();
                            final List<UserCommandResult> userCommandResults = new ArrayList<>();

                            // Results are analysed one at a time in list order; analysis may wait
                            // on a grant query, and the holders collect the chosen code and
                            // response data.
                            return Async.foreachAsync(resultList, new Func1<AsyncResult<? extends CryptArtifactsAndUserCommandResult>, Promise<LoopResult>, Exception>() {
                                @Override
                                public Promise<LoopResult> invoke(AsyncResult<? extends CryptArtifactsAndUserCommandResult> asyncResult) {
                                    return analyzeUserAsyncResultAsync(asyncResult, codeHolder, responseHolder, cancellationToken)
                                            .continueOnUi(new Func1<UserCommandResult, LoopResult, Exception>() {
                                                @Override
                                                public LoopResult invoke(UserCommandResult userCommandResult) {
                                                    userCommandResults.add(userCommandResult);
                                                    return null;
                                                }
                                            });
                                }
                            }).continueOnUi(new Func1<Void, CommandResult, Exception>() {
                                @Override
                                public CommandResult invoke(Void unit) {
                                    // When no attempt produced a code, as with an empty artifact
                                    // list, the overall result is UserSpecificError.
                                    if (codeHolder.value == null) {
                                        codeHolder.value = CommandResultCode.UserSpecificError;
                                    }

                                    return new CommandResult(
                                            session.getPublicState().getLockMode() == 1,
                                            session.getPublicState().getNow().toDate(),
                                            session.getInitiatedTime(),
                                            codeHolder.value,
                                            responseHolder.value,
                                            userCommandResults,
                                            session.getPublicState());
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }
    }

    /**
     * Only BindingError has an effect: the provider is asked to invalidate the artifacts that were
     * used. Null results and other codes are ignored.
     */
    private void processUserCommandResult(CryptArtifactsProvider provider, UserCryptArtifacts artifacts, UserCommandResult userResult) {
        if (userResult == null || userResult.getUserCommandResultCode() == null) {
            return;
        }

        switch (userResult.getUserCommandResultCode()) {
            case BindingError:
                try {
                    // The artifacts promise has already completed here, because the command result
                    // this runs after was chained on it.
                    provider.invalidateCryptArtifacts(artifacts.getUser(), artifacts.getCryptArtifactsPromise().getResult().get().getCryptArtifacts());
                } catch (AsyncException e) {
                    // A failed artifacts promise is rethrown unchecked, which fails this user's
                    // continuation.
                    throw new RuntimeException(e);
                }
                break;

            default:
                // nothing to do.
                break;
        }
    }

    /**
     * Waits for one artifact set, then decides whether to send the command at all. A result marked
     * nothing new reuses the earlier result, missing artifacts give Unauthorized, and otherwise
     * the command messages are built and run through the target. Every result is paired with the
     * artifacts used.
     */
    private Promise<CryptArtifactsAndUserCommandResult> executeCommandAsyncInner(final CommandTarget target, final Session session, final Command command, final UserCryptArtifacts artifacts, final UserCommandResult existingResult, final boolean finalUser, final CancellationToken cancellationToken) {
        final User user = artifacts == null ? null : artifacts.getUser();

        Promise<CryptArtifactsResult> promise;
        if (artifacts != null) {
            promise = artifacts.getCryptArtifactsPromise();
        } else {
            // Without artifacts, as in admin mode, the promise holds null and the command is sent
            // with no artifacts and a null user.
            promise = Async.PromiseFromResult(null);
        }

        return promise.continueAsyncOnUi(new Func1<CryptArtifactsResult, Promise<CryptArtifactsAndUserCommandResult>, Exception>() {
            @Override
            public Promise<CryptArtifactsAndUserCommandResult> invoke(CryptArtifactsResult cryptArtifactsResult) {

                CryptArtifacts cryptArtifacts = null;

                if (cryptArtifactsResult != null) {
                    cryptArtifacts = cryptArtifactsResult.getCryptArtifacts();
                    // Nothing new means the artifacts are unchanged, so the command is not sent
                    // again. The previous provider's result for this user is reused, or
                    // TechnicalError is given if there was none.
                    if (cryptArtifactsResult.isNothingNew()) {
                        return Async.PromiseFromResult(
                                new CryptArtifactsAndUserCommandResultImpl(cryptArtifacts,
                                        existingResult != null ? existingResult : new UserCommandResult(user, UserCommandResultCode.TechnicalError, null)));
                    }

                    // A result that holds no artifacts means the user has no key for this lock, so
                    // Unauthorized is returned without contacting the lock.
                    if (cryptArtifacts == null) {
                        return Async.PromiseFromResult(
                                new CryptArtifactsAndUserCommandResultImpl(cryptArtifacts,
                                        new UserCommandResult(user, UserCommandResultCode.Unauthorized, null)));
                    }
                }


                final CryptArtifacts finalCryptArtifacts = cryptArtifacts;

                // createCommandNdef throws instead of returning on a build failure; that exception
                // fails this promise and is mapped later in analyzeUserAsyncResultAsync.
                CryptArtifactsAndNdefMessages ndefResult = createCommandNdef(session.getPublicState(), command, user, cryptArtifacts, finalUser);

                if (ndefResult == null) {
                    return Async.PromiseFromResult(
                            new CryptArtifactsAndUserCommandResultImpl(cryptArtifacts,
                                    new UserCommandResult(user, UserCommandResultCode.TechnicalError, null)));
                }

                // The user is passed to the target, which returns the per-user result that is then
                // paired with the artifacts used.
                return target.executeCommandAsync(session, user, ndefResult.getNdefMessages(), cancellationToken).continueOnUi(new Func1<UserCommandResult, CryptArtifactsAndUserCommandResult, Exception>() {
                    @Override
                    public CryptArtifactsAndUserCommandResult invoke(UserCommandResult userCommandResult) {
                        return new CryptArtifactsAndUserCommandResultImpl(finalCryptArtifacts, userCommandResult);
                    }
                });
            }
        });
    }

    /**
     * Turns one attempt's async result into a UserCommandResult and a CommandResultCode, and folds
     * that code into the shared holders. A failure is mapped from its source exception.
     * UnauthorizedAtThisTime triggers a grant lookup that can refine the code.
     */
    private Promise<UserCommandResult> analyzeUserAsyncResultAsync(AsyncResult<? extends CryptArtifactsAndUserCommandResult> asyncResult, final Holder<CommandResultCode> codeHolder, final Holder<Object> extraDataHolder, final CancellationToken cancellationToken) {
        try {
            CommandResultCode resultCommandResultCode = null;
            UserCommandResult userCommandResult = null;
            CryptArtifacts cryptArtifacts = null;

            try {
                // get throws AsyncException when the attempt failed; the catch below maps the
                // source exception to result codes.
                CryptArtifactsAndUserCommandResult combinedResult = asyncResult.get();

                userCommandResult = combinedResult.getUserCommandResult();
                cryptArtifacts = combinedResult.getCryptArtifacts();

            } catch (AsyncException e) {
                Log.i(TAG, "communication error: ", e);

                // NfcProcessException keeps the codes and user it carries; when it carries no
                // command code, the user code is mapped by the switch further down.
                Exception originalException = e.getSyncSrcException();
                if (originalException instanceof NfcProcessException) {
                    NfcProcessException np = (NfcProcessException) originalException;
                    resultCommandResultCode = np.getCommandResultCode();
                    userCommandResult = new UserCommandResult(np.getUser(), np.getUserCommandResultCode(), null);
                } else if (originalException instanceof ServerCommunicationException) {
                    if (analyticsManager != null) {
                        analyticsManager.logHandledException(e);
                    }
                    resultCommandResultCode = CommandResultCode.ServerCommunicationError;
                    userCommandResult = new UserCommandResult(null, UserCommandResultCode.ServerCommunicationError, null);
                } else {
                    if (analyticsManager != null) {
                        analyticsManager.logHandledException(e);
                    }
                    resultCommandResultCode = CommandResultCode.UserSpecificError;
                    userCommandResult = new UserCommandResult(null, UserCommandResultCode.TechnicalError, null);
                }
            }

            // The user code drives both the grant lookup and the mapping below.
            final UserCommandResultCode userResultCode = userCommandResult == null ? null : userCommandResult.getUserCommandResultCode();
            final String userId = userCommandResult.getUser() != null ? userCommandResult.getUser().getId() : null;

            final CommandResultCode finalCommandResultCode = resultCommandResultCode;
            final UserCommandResult finalUserCommandResult = userCommandResult;

            Promise<Grant> grantPromise = null;

            // A grant is only fetched for UnauthorizedAtThisTime when there is a user id,
            // artifacts and a grant id; in every other case a null grant is passed on.
            if (userId != null &&
                    cryptArtifacts != null
                    && cryptArtifacts.getGrantId() != null
                    && userResultCode == UserCommandResultCode.UnauthorizedAtThisTime) {

                grantPromise = keyManager.queryKeyGrantAsync(userId, cryptArtifacts.getGrantId(), false, cancellationToken);
            } else {
                grantPromise = Async.PromiseFromResult(null);
            }

            return grantPromise.continueOnUi(new Func1<Grant, UserCommandResult, Exception>() {
                @Override
                public UserCommandResult invoke(Grant grant) {

                    CommandResultCode commandResultCode = finalCommandResultCode;

                    // handle unauthorized results: "hard" unauthorized or temporarily unauthorized?
                    if (commandResultCode == null && userResultCode != null) {
                        switch (userResultCode) {
                            case Ok:
                                commandResultCode = CommandResultCode.Ok;
                                break;
                            case NfcCommunicationError:
                                commandResultCode = CommandResultCode.LockCommunicationError;
                                break;
                            case ServerCommunicationError:
                                commandResultCode = CommandResultCode.ServerCommunicationError;
                                break;
                            case Unauthorized:
                                commandResultCode = CommandResultCode.Unauthorized;
                                break;
                            case UnauthorizedAtThisTime:
                                // Uses server time rather than the phone's clock. If that time is
                                // before the grant's start, the user is not yet valid; with no
                                // grant or no start date the result is plain Unauthorized.
                                if (grant != null
                                        && grant.getValidFrom() != null && serverClock.getTime().getBestTime().before(grant.getValidFrom())) {
                                    commandResultCode = CommandResultCode.Unauthorized_NotYetValid;
                                } else {
                                    commandResultCode = CommandResultCode.Unauthorized;
                                }
                                break;
                            case TemporarilyUnauthorized:
                                commandResultCode = CommandResultCode.TemporarilyUnauthorized;
                                break;
                            case LockDateTimeInvalid:
                                commandResultCode = CommandResultCode.LockDateTimeInvalid;
                                break;
                            case LockNotFullyAssembled:
                                commandResultCode = CommandResultCode.LockNotFullyAssembled;
                                break;
                            default:
                                commandResultCode = CommandResultCode.UserSpecificError;
                                break;
                        }
                    }

                    // keep the result code with the lowest ordinal.
                    if (codeHolder.value == null) {
                        // The first analysed result always sets the holders, even when its code is
                        // null, so a later result with a code still replaces it.
                        codeHolder.value = commandResultCode;
                        extraDataHolder.value = finalUserCommandResult.getResponseData();
                    } else if (commandResultCode != null && commandResultCode.ordinal() < codeHolder.value.ordinal()) {
                        codeHolder.value = commandResultCode;
                        extraDataHolder.value = finalUserCommandResult.getResponseData();
                    }

                    return finalUserCommandResult;
                }
            });

        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }
    }

    // Rethrows any throwable without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Pairs the artifacts with the message providers built for them; the artifacts are null for
     * admin-mode commands.
     */
    private class CryptArtifactsAndNdefMessagesImpl implements CryptArtifactsAndNdefMessages {

        private final CryptArtifacts cryptArtifacts;
        private final List<CommandNdefMessageProvider> ndefMessages;

        public CryptArtifactsAndNdefMessagesImpl(CryptArtifacts cryptArtifacts, List<CommandNdefMessageProvider> ndefMessages) {
            this.cryptArtifacts = cryptArtifacts;
            this.ndefMessages = ndefMessages;
        }

        @Override
        public CryptArtifacts getCryptArtifacts() {
            return cryptArtifacts;
        }

        @Override
        public List<CommandNdefMessageProvider> getNdefMessages() {
            return ndefMessages;
        }
    }

    /**
     * Pairs one user's command result with the artifacts it used, or null artifacts when none were
     * used.
     */
    private class CryptArtifactsAndUserCommandResultImpl implements CryptArtifactsAndUserCommandResult {

        private final CryptArtifacts cryptArtifacts;
        private final CommandResult.UserCommandResult userCommandResult;

        public CryptArtifactsAndUserCommandResultImpl(CryptArtifacts cryptArtifacts, UserCommandResult userCommandResult) {
            this.cryptArtifacts = cryptArtifacts;
            this.userCommandResult = userCommandResult;
        }

        @Override
        public CryptArtifacts getCryptArtifacts() {
            return cryptArtifacts;
        }

        @Override
        public UserCommandResult getUserCommandResult() {
            return userCommandResult;
        }
    }
}
