/*
 * Relays a data connection, such as an NFC tag, to a server over a WebSocket. The server sends
 * request frames carrying data; each one is sent to the connection, and the reply goes back as a
 * response frame until a result frame arrives and the server closes the socket. relayAsync opens
 * both connections and runs that exchange loop. A finally step disconnects both, and the WebSocket
 * close code and reason then become either the result string or a TkException.
 * relayRecoverableAsync runs relayAsync over a RecoverableIsoDepConnection and publishes
 * RelayState changes when the tag is lost or replaced, or when the relay ends.
 */
package net.dalsalix.mc.relay;

import java.io.IOException;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.manager.CookieManager;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Implementation for {@link DataConnectionRelay}.
 */
public class DataConnectionRelayImpl implements DataConnectionRelay {

    private static final String LOG_TAG = DataConnectionRelayImpl.class.getSimpleName();

    /***
     * Use for debugging purposes only.
     */
    private static boolean DEBUG = false;

    /**
     * Source of the WebSocket for each relayAsync call; debug logging wraps a local copy, so this
     * field is never replaced.
     */
    private final WebSocketFactory webSocketFactory;

    public DataConnectionRelayImpl(final CookieManager cookieManager, final WebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
    }

    /**
     * Prefers the server's own error description: only a result frame with a non-null result and
     * result type "TkErrorDescriptor" is parsed, from its JSON tree through the Gson adapter.
     * Otherwise a descriptor is built whose first field is the ValidityError name.
     */
    private static TkErrorDescriptor getErrorDescriptor(final ValidityError state, final WebSocketResultFrame resultFrame) {

        // If we got an actual response from the server (and not a synthesized error), use this description.
        if ((resultFrame != null) && (resultFrame.getResult() != null) && "TkErrorDescriptor".equals(resultFrame.getResultType())) {
            return GsonUtils.getInstance().getAdapter(TkErrorDescriptor.class).fromJsonTree(resultFrame.getResult());
        }

        // A null state falls back to Generic, so getErrorDescriptor(null, null) yields a
        // descriptor carrying "Generic" and two nulls.
        return new TkErrorDescriptor((state != null ? state : ValidityError.Generic).toString(), null, null);
    }

    /**
     * Every caller in this class passes a null frame, so these exceptions carry only the
     * ValidityError name.
     */
    private static TkException buildException(final ValidityError state, final WebSocketResultFrame resultFrame) {
        final TkErrorDescriptor errorDescriptor = getErrorDescriptor(state, resultFrame);
        return new TkException(errorDescriptor);
    }

    private static String buildResponseFrame(final WebSocketResponseFrame responseFrame) {
        return GsonUtils.toJson(responseFrame);
    }

    /**
     * The loop treats a parsed frame as either a WebSocketResultFrame or, via a cast, a
     * WebSocketDataRequestFrame; any other subtype would fail that cast.
     */
    private static WebSocketRequestFrame parseMessage(final String s) {
        return GsonUtils.fromJson(s, WebSocketRequestFrame.class);
    }

    /**
     * Chains four stages: create the socket, connect both sides together, run the request loop,
     * and disconnect both in a finally step. A last step reads the close message to choose between
     * returning the result and throwing. The token ct is passed to every connect, receive and
     * transmit call and to the loop itself; onProgressCallback may be null.
     */
    @Override
    public Promise<String> relayAsync(final AsyncDataConnection connection, final String endpointUrl, final Integer idleTimeoutMilliseconds,
                                      final Action1<Float, RuntimeException> onProgressCallback, final CancellationToken ct) {

        // Filled in by the finally step and read by the last step; it stays null when
        // disconnecting the WebSocket fails, which later counts as an error.
        final Holder<AsyncWebSocketConnection.DisconnectMessage> disconnectMessageHolder = new Holder<>();

        return
                Async.first(() -> {

                    // Create WebSocket connection.
                    final HttpRequest httpRequest = new HttpRequest().setUri(endpointUrl);

                    // Local copy so that wrapping with logging affects only this call.
                    WebSocketFactory wsf = webSocketFactory;

                    if (DEBUG) {
                        wsf = WebSocketUtils.applyLogging(wsf);
                    }
                    AsyncWebSocketConnection wsc = AsyncWebSocketAdapter.create(wsf, httpRequest, idleTimeoutMilliseconds);
                    if (DEBUG) {
                        wsc = WebSocketUtils.applyLogging(wsc);
                    }

                    return wsc;

                } ).continueAsyncOnUi(webSocketConnection -> {
                    // Holds the single result frame; once it is set, any further frame fails the
                    // loop.
                    final Holder<WebSocketResultFrame> resultFrameHolder = new Holder<>();

                    // Establish connection.
                    return
                            Async.firstAsync(() -> Async.whenAll(
                                            webSocketConnection.connectAsync(ct),
                                            connection.connectAsync(ct)
                                    )
                            ).continueAsyncOnUi(args -> {

                                // Note: We produce the result from within the loop, because that is the cleanest way of doing it.
                                //       For this reason, some asynchronous promise shenanigans are used to arrive at the desired result.
                                return Async.firstWithAsyncStackTraceEnabled(false)
                                        .continueAsyncOnUi(stateHolder -> {

                                            // Run a loop for exchanging WebSocket requests and responses.
                                            return Async.loopAsync(() ->

                                                    Async.firstAsync(() -> {
                                                        // A null message means the remote side closed the
                                                        // socket.
                                                        return webSocketConnection.receiveAsync(ct);
                                                    }).continueOnUi(message -> {

                                                        // Null is passed on unchanged so that the next step
                                                        // can break the loop.
                                                        if (message == null) {
                                                            return null;
                                                        } else {
                                                            WebSocketRequestFrame webSocketRequest;
                                                            try {
                                                                webSocketRequest = parseMessage(message);
                                                            } catch (final Exception ex) {
                                                                Log.e(LOG_TAG, "Couldn't parse received message.", ex);
                                                                // The parse exception is only logged; the caller
                                                                // sees a TransportProtocolError without a server
                                                                // description.
                                                                throw buildException(ValidityError.TransportProtocolError, null);
                                                            }

                                                            if (onProgressCallback != null) {
                                                                // Progress is reported for every parsed frame, the
                                                                // result frame included, before the frame is
                                                                // dispatched.
                                                                onProgressCallback.invoke(webSocketRequest.getProgress());
                                                            }
                                                            return webSocketRequest;
                                                        }

                                                    }).continueAsyncOnUi(webSocketRequest -> {

                                                        // Did the remote party disconnect? Break out of loop, if so.
                                                        if (webSocketRequest == null) {
                                                            // A normal end of the loop; the stored result frame,
                                                            // possibly null, then becomes the loop's value.
                                                            return Async.PromiseFromResult(LoopResult.Break);
                                                        }

                                                        // Got a result already? This is not supposed to happen.
                                                        if (resultFrameHolder.value != null) {
                                                            return Async.PromiseFromException(new IllegalStateException("received data after result frame was received"));
                                                        }

                                                        // Got a result? Remember it and keep reading until the remote party disconnects.
                                                        if (webSocketRequest instanceof WebSocketResultFrame) {
                                                            // The loop keeps reading after the result so the
                                                            // server's close frame, with its code and reason,
                                                            // arrives before the finally step disconnects the
                                                            // socket.
                                                            resultFrameHolder.value = (WebSocketResultFrame) webSocketRequest;
                                                            return Async.PromiseFromResult(LoopResult.Continue);
                                                        }

                                                        final WebSocketDataRequestFrame dataRequestFrame = (WebSocketDataRequestFrame) webSocketRequest;
                                                        // Per request: set only on a permanent tag I/O
                                                        // failure, so the PermError frame is still sent
                                                        // before the loop fails.
                                                        final Holder<ValidityError> errorStateHolder = new Holder<>();

                                                        // Initiate a data request...
                                                        return Async.firstAsync(() -> {
                                                            // Sends the request bytes to the data connection;
                                                            // the reply is read in a separate receive step.
                                                            return connection.transmitAsync(dataRequestFrame.getData(), ct);

                                                            // ...then initiate a data response...
                                                        }).continueAsyncOnUi(v -> {
                                                            return connection.receiveAsync(ct);

                                                            // ...if the operation was successful, set the response, and send it to the server...
                                                        }).continueOnUi(response -> {
                                                            return new WebSocketResponseFrame(response);

                                                            // ...if the operation was unsuccessful, indicate that to the server.
                                                        }).catchOnUi(rawEx -> {
                                                            // AsyncException is unwrapped to its synchronous
                                                            // source so the instanceof checks below test the
                                                            // real cause.
                                                            Exception ex = rawEx;
                                                            if (ex instanceof AsyncException) {
                                                                ex = ((AsyncException) ex).getSyncSrcException();
                                                            }

                                                            // Lost connection to the tag?
                                                            if (ex instanceof TagTemporarilyLostException) {
                                                                Log.i(LOG_TAG, "Tag temporarily lost. Will allow to retry.", rawEx);

                                                                // TempError leaves the error holder empty, so after
                                                                // sending it the loop continues with the server's
                                                                // next frame.
                                                                return new WebSocketResponseFrame(WebSocketResponseFrame.ResponseFrameState.TempError);

                                                                // Some other I/O related error?
                                                            } else if (ex instanceof IOException) {
                                                                Log.d(LOG_TAG, "Couldn't transceive data; aborting", rawEx);

                                                                errorStateHolder.value = ValidityError.NfcCommunicationError;

                                                                // The server learns of the permanent error first;
                                                                // the loop then fails with NfcCommunicationError
                                                                // once this frame has been sent.
                                                                return new WebSocketResponseFrame(WebSocketResponseFrame.ResponseFrameState.PermError);

                                                                // Some other error?
                                                            } else {
                                                                // Any other failure skips the response frame and
                                                                // fails the loop; the finally step still closes both
                                                                // connections.
                                                                throw rawEx;
                                                            }
                                                        }).continueOnUi(responseFrame -> {
                                                            return buildResponseFrame(responseFrame);

                                                        }).continueAsyncOnUi(responseFrame -> {

                                                            return Async.firstAsync(() -> {
                                                                return webSocketConnection.transmitAsync(responseFrame, ct);

                                                            }).catchOnUi(ex -> {
                                                                Log.d(LOG_TAG, "Couldn't transmit response frame via websocket.", ex);
                                                                // Any send failure is reported as
                                                                // NetworkRelatedError, and the original exception is
                                                                // only logged.
                                                                throw buildException(ValidityError.NetworkRelatedError, null);
                                                            });

                                                        }).continueOnUi(v -> {

                                                            // Did we encounter an error while exchaning data with the tag?
                                                            if (errorStateHolder.value != null) {
                                                                // Thrown only after the PermError frame was
                                                                // transmitted, which ends the loop with the tag
                                                                // error.
                                                                throw buildException(errorStateHolder.value, null);
                                                            }
                                                            // Success; signal to continue loop.
                                                            return LoopResult.Continue;
                                                        });

                                                    }),
                                                    ct);
                                        }).continueOnUi(v -> {
                                            // The loop's value once it breaks: the stored result
                                            // frame, or null when the server closed without
                                            // sending one.
                                            return resultFrameHolder.value;
                                        });
                            }).finallyAsyncOnUi(() -> {
                                // Both closes run in a combined promise, and each branch logs and
                                // swallows its own failure, so neither leaves that promise failed.
                                return Async.whenAll(
                                        // Disconnect WebSocket connection. No matter what happens, always disconnect the connection.
                                        Async.firstAsync(() -> {
                                            return webSocketConnection.disconnectAsync();

                                        }).continueOnUi(val -> {
                                            // The close message supplies the code and reason that
                                            // decide success in the final step.
                                            disconnectMessageHolder.value = val;
                                            return null;
                                        }).catchOnUi(ex -> {
                                            Log.e(LOG_TAG, "couldn't disconnect websocket connection");
                                            return null;
                                        }),
                                        // Close data connection. No matter what happens, always disconnect the connection.
                                        Async.firstAsync(() -> {
                                            return connection.closeAsync();
                                        }).catchOnUi(ex -> {
                                            Log.e(LOG_TAG, "couldn't disconnect data connection");
                                            return null;
                                        })
                                ).asVoid();
                            });
                }).continueOnUi(resultFrame -> {

                    // Disconnect message may be null, e.g. if disconnecting failed.
                    final String disconnectReason = (disconnectMessageHolder.value != null) ? disconnectMessageHolder.value.getReason() : null;
                    // Uses -1 when no close message was captured, which can never match the
                    // success code 1000.
                    final int disconnectCode = (disconnectMessageHolder.value != null) ? disconnectMessageHolder.value.getCode() : -1;

                    // In case of success:
                    // On success, the disconnect reason is 'ok' and code is 1000.
                    if ((disconnectCode == 1000) && "ok".equals(disconnectReason)) {

                        // Success requires both code 1000 and reason exactly "ok". It returns the
                        // result JSON element as a string, or null if there is no result frame or
                        // result; code 1000 with reason "done" goes to the error branch.
                        return ((resultFrame != null) && (resultFrame.getResult() != null)) ? resultFrame.getResult().getAsString() : null;
                        // In case of error:
                    } else {
                        // Try to parse a ValidityError defined error. This is a best-effort basis.
                        ValidityError servicedErrorState = null;

                        if (disconnectReason != null) {
                            try {
                                // The reason is read as an enum constant name, so a reason of
                                // "NfcCommunicationError" maps to
                                // ValidityError.NfcCommunicationError.
                                servicedErrorState = ValidityError.valueOf(disconnectReason);
                            } catch (final IllegalArgumentException ex) {
                                Log.w(LOG_TAG, "Couldn't parse response code '" + disconnectReason + "'.");
                            }
                        }
                        // If we cannot parse the error code of the reason, assume a server side error.
                        if (servicedErrorState == null) {
                            // An empty, missing or unknown reason ends as ServerSideError.
                            servicedErrorState = ValidityError.ServerSideError;
                        }

                        // Throw the final error message. If we have a detailed description, include that as well.
                        final TkErrorDescriptor errorDescriptor = getErrorDescriptor(servicedErrorState, resultFrame);
                        // If the result frame carries a TkErrorDescriptor, that description takes
                        // precedence over the parsed reason.
                        throw new TkException(errorDescriptor);
                    }
                });
    }

    /**
     * The returned NfcRelay bundles the original uid, a consumer for newly found tags, the relay
     * promise and an observable of RelayState. A lost tag can be replaced while the relay runs,
     * without restarting it.
     */
    @Override
    public NfcRelay<String> relayRecoverableAsync(final byte[] uid, final String endpointUrl,
                                                  final Action1<Float, RuntimeException> onProgressCallback, final CancellationToken ct) {

        // Captured here, so the state notification after a transceive failure is posted to the
        // scheduler that was current when the relay started.
        final AsyncScheduler scheduler = AsyncSchedulers.current();

        // A holder breaks the circular reference: the connection subclass needs the state
        // function, which itself reads the connection, so it is filled in below.
        final Holder<Func<RelayState,RuntimeException>> getStateHolder = new Holder<>();
        final ObserverSubject<RelayState> stateObserverSubject = new ObserverSubject<>();

        // Create recoverable ISO DEP connection.
        final RecoverableIsoDepConnection recoverableIsoDepConnection = new RecoverableIsoDepConnection(uid) {

            @Override
            public byte[] transceive(final byte[] command) throws IOException {
                try {
                    return super.transceive(command);
                } catch (final IOException e) {
                    // The notification is posted rather than sent inline; the IOException is then
                    // rethrown so relayAsync still sees the failure.
                    scheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            stateObserverSubject.invoke(getStateHolder.value.invoke());
                        }
                    });
                    throw e;
                }
            }

            @Override
            public void replaceConnection(final byte[] newUid, final IsoDepConnection newConnection) {
                super.replaceConnection(newUid, newConnection);
                // A new tag publishes the state at once, which is Normal unless the relay has
                // already completed.
                stateObserverSubject.invoke(getStateHolder.value.invoke());
            }
        };

        final Holder<Boolean> isCompletedHolder = new Holder<>();
        // Stays false until the relay promise settles, whether it succeeds or fails.
        isCompletedHolder.value = false;
        getStateHolder.value = new Func<RelayState,RuntimeException>() {
            @Override
            public RelayState invoke() {
                // Completed takes precedence; otherwise Normal when the connection currently has a
                // tag, and WaitingForTag when it has none.
                return isCompletedHolder.value
                            ? RelayState.Completed
                                : recoverableIsoDepConnection.hasConnection()
                                    ? RelayState.Normal
                                        : RelayState.WaitingForTag;
            }
        };


        // Null idle timeout: the WebSocket adapter gets no explicit timeout.
        final Promise<String> relayPromise = relayAsync(ConnectionUtils.asAsyncDataConnection(recoverableIsoDepConnection), endpointUrl, null, onProgressCallback, ct)
                .finallyOnUi(new Action<RuntimeException>() {
                    @Override
                    public void invoke() {
                        // Set in a finally handler, so both success and failure publish Completed
                        // to observers.
                        isCompletedHolder.value = true;
                        stateObserverSubject.invoke(getStateHolder.value.invoke());
                    }
                });

        final NfcRelay.TagConsumer tagConsumer = new NfcRelay.TagConsumer() {
            @Override
            public void invoke(final byte[] tagUid, final IsoDepConnection isoDepConnection) {
                // Newly discovered tags go to the recoverable connection, whose replaceConnection
                // override publishes the new state.
                recoverableIsoDepConnection.replaceConnection(tagUid, isoDepConnection);
            }
        };

        // Publishes the initial state before returning, so observers start from Normal or
        // WaitingForTag.
        stateObserverSubject.invoke(getStateHolder.value.invoke());

        return new NfcRelay<>(uid, tagConsumer, relayPromise, stateObserverSubject.getObservable());
    }

    /**
     * Enable or disable broad debug logging.
     *
     * Use this for temporarily debugging WebSocket implementation issues only.
     */
    public static void enableDebugLogging(final boolean enable) {
        // Read while each relayAsync call creates its socket, so it affects only relays whose
        // socket is created after this call.
        DEBUG = enable;
    }
}
