/*
 * Wraps web-socket connections, factories, sockets and listeners in decorators that pass each call
 * to the wrapped object and write a debug log line before and after it. Calls on the async
 * connection wrapper go through execAsync, which chains the logging onto the returned promise. The
 * factory wrapper wraps both the listener it is given and the socket it returns under one shared
 * instance number. Those two wrappers log through execSync. Each wrapper kind draws instance
 * numbers from its own static counter.
 */
package net.dalsalix.mc.relay;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Log;

/**
 * Provides logging wrappers for AsyncWebSocketConnection, WebSocketFactory, WebSocket and WebSocket.Listener.
 */
public class WebSocketUtils {

    private static final String TAG = WebSocketUtils.class.getSimpleName();

    /**
     * Every line is logged under TAG with the wrapper's tag and instance number in front, so
     * output from separate wrappers can be told apart, e.g. "WebSocket 3: send start Out: hello".
     */
    private static void log(String logTag, int instanceId, String message) {
        Log.d(TAG, logTag + " " + instanceId + ": " + message);
    }

    /**
     * Logs the start, with the outgoing data if given, and then runs func through
     * Async.firstAsync. A failure is logged and rethrown, and a success is logged and returned
     * unchanged. When dataResultInformation is null, no result text is logged.
     */
    static <TOut> Promise<TOut> execAsync(
            Func<Promise<TOut>, RuntimeException> func,
            String logTag, int instanceId, String callName,
            String callDataInformation,
            Func1<TOut, String, RuntimeException> dataResultInformation) {
        log(logTag, instanceId, callName + " start" + (callDataInformation != null ? " Out: " + callDataInformation : ""));
        return Async.firstAsync(func::invoke)
                .catchOnUi(ex -> {
                    log(logTag, instanceId, callName + " failed. " + ex);
                    // Rethrown so the failure goes on to the caller instead of being swallowed by
                    // the logging step.
                    throw ex;
                })
                .continueOnUi(result -> {
                    log(logTag, instanceId, callName + " completed" + (dataResultInformation != null ? "In: " + dataResultInformation.invoke(result) : ""));
                    return result;
                });
    }

    /**
     * Works like execAsync but runs func on the calling thread. Any exception is logged and
     * rethrown unchanged, so callers see the same failure as without the wrapper.
     */
    static <TOut> TOut execSync(
            Func<TOut, RuntimeException> func,
            String logTag, int instanceId, String callName,
            String callDataInformation,
            Func1<TOut, String, RuntimeException> dataResultInformation) {
        log(logTag, instanceId, callName + " start" + (callDataInformation != null ? " Out: " + callDataInformation : ""));
        TOut result;
        try {
            result = func.invoke();
        } catch(Exception ex) {
            log(logTag, instanceId, callName + " failed. " + ex);
            throw ex;
        }
        log(logTag, instanceId, callName + " completed" + (dataResultInformation != null ? "In: " + dataResultInformation.invoke(result) : ""));
        return result;
    }

    /**
     * Next instance number for connection wrappers: the first gets 0, the next 1, and so on.
     */
    private static int loggingAsyncWebSocketConnectionVersion = 0;

    public static AsyncWebSocketConnection applyLogging(AsyncWebSocketConnection inner) {
        // A null connection gives back null and uses up no instance number.
        if (inner == null) {
            return null;
        }

        // Taken once here and captured by the anonymous class, so all of this wrapper's calls log
        // the same number.
        int version = loggingAsyncWebSocketConnectionVersion++;

        return new AsyncWebSocketConnection() {
            private <TOut> Promise<TOut> execAsync(Func<Promise<TOut>, RuntimeException> fn, String callName, String callDataInformation, Func1<TOut, String, RuntimeException> dataResultInformation) {
                return WebSocketUtils.execAsync(
                        fn,
                        "AsyncWebSocketConnection", version, callName,
                        callDataInformation, dataResultInformation);
            }

            public Promise<Void> connectAsync(CancellationToken cancel) {
                return execAsync(() -> inner.connectAsync(cancel), "connectAsync", null, null);
            }

            public Promise<Void> transmitAsync(String message, CancellationToken cancel) {
                return execAsync(() -> inner.transmitAsync(message, cancel), "transmitAsync", message, null);
            }

            public Promise<String> receiveAsync(CancellationToken cancel) {
                // The identity function logs the received message text itself as the result.
                return execAsync(() -> inner.receiveAsync(cancel), "receiveAsync", null, v -> v);
            }

            public Promise<AsyncWebSocketConnection.DisconnectMessage> disconnectAsync() {
                // Logged under the call name "closeAsync"; on completion the result text is built
                // from the disconnect message's code and reason.
                return execAsync(() -> inner.disconnectAsync(), "closeAsync", null,
                        msg -> "code " + msg.getCode() + ", reason " + msg.getReason());
            }
        };
    }

    private static int loggingWebSocketFactoryVersion = 0;

    public static WebSocketFactory applyLogging(WebSocketFactory inner) {
        // One number per factory wrapper, shared by every socket and listener it creates.
        int version = loggingWebSocketFactoryVersion++;

        return new WebSocketFactory() {
            @Override
            public WebSocket create(HttpRequest connectRequest, WebSocket.Listener listener, Integer timeoutMilliseconds) {
                // The listener is wrapped before the socket is created, so callbacks from the
                // inner socket pass through the logging.
                WebSocket.Listener wrappedListener = WebSocketUtils.applyLogging(listener, version);
                WebSocket webSocket = inner.create(connectRequest, wrappedListener, timeoutMilliseconds);
                return WebSocketUtils.applyLogging(webSocket, version);
            }
        };
    }

    private static WebSocket.Listener applyLogging(WebSocket.Listener inner, int version) {

        return new WebSocket.Listener() {
            // Turns the void action into a function that returns null, and passes no result
            // formatter, so only start, failed and completed are logged.
            private void execSync(Action<RuntimeException> fn, String callName, String callDataInformation) {
                WebSocketUtils.execSync(
                        () -> { fn.invoke(); return null; },
                        "WebSocket.Listener", version, callName,
                        callDataInformation, null);
            }

            public void onConnect() {
                execSync(inner::onConnect, "onConnect", null);
            }
            public void onMessage(String data) {
                execSync(() -> inner.onMessage(data), "onMessage", data);
            }
            public void onDisconnect(int statusCode, String reason) {
                // String concatenation prints a null reason as "null"; reason "bye" with code 1000
                // gives "bye (1000)".
                execSync(() -> inner.onDisconnect(statusCode, reason), "onDisconnect", "" + reason + " (" + statusCode + ")");
            }
            public void onError(ValidityError error) {
                // Concatenation also makes a null error log as "null" instead of throwing.
                execSync(() -> inner.onError(error), "onError", "" + error);
            }
        };
    }

    private static WebSocket applyLogging(WebSocket inner, int version) {

        return new WebSocket() {
            private void execSync(Action<RuntimeException> fn, String callName, String callDataInformation) {
                WebSocketUtils.execSync(
                        () -> { fn.invoke(); return null; },
                        "WebSocket", version, callName,
                        callDataInformation, null);
            }

            public void connect() {
                execSync(inner::connect, "connect", null);
            }

            public void disconnect() {
                execSync(inner::disconnect, "disconnect", null);
            }

            public void send(String data) {
                // The outgoing data is logged in full as the call's data.
                execSync(() -> inner.send(data), "send", data);
            }
        };
    }
}
