/*
 * Adapters and decorators that convert between the NFC connection types (NDEF, ISO-DEP, blocking
 * data, async data and TLCP message connections) and add logging, scheduler switching or forced
 * disconnection around them. Each factory returns an anonymous implementation that forwards calls
 * to the wrapped connection, sometimes adding steps before or after the forwarded call. The
 * logging wrappers draw sequence numbers from static counters so that log lines from different
 * wrapper instances can be told apart. The async emulation over a blocking DataConnection keeps
 * one pending response, so each transmitAsync must be followed by one receiveAsync before the next
 * transmit. connectAndRunOnWorker, disconnectAsync and runAndDisconnectAsync build on each other:
 * they run work on a connection and then force it to disconnect.
 */
package net.dalsalix.mc.utils;

import java.io.IOException;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.Disconnectable;
import net.dalsalix.nfc.DisconnectableNdefConnection;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Utils;

@SuppressWarnings("unused")
public class ConnectionUtils
{
    /**
     * Derived from the simple class name, so every log line here is tagged "ConnectionUtils".
     */
    final static String LOG_TAG = ConnectionUtils.class.getSimpleName();

    /**
     * Shared by both the NdefConnection and the IsoDepConnection logging wrappers, so they use one
     * sequence. For example, wrapping an NDEF connection and then an ISO-DEP connection gives
     * versions 0 and 1.
     */
    private static int loggingConnectionVersion = 0;

    /**
     * Wraps an {@link NdefConnection} in another one which logs all its operations.
     */
    public static NdefConnection applyLogging(NdefConnection inner)
    {
        // A null input returns null without using up a version number, so callers can wrap an
        // optional connection without checking it first.
        if (inner == null)
        {
            return null;
        }

        // Post-increment: the first wrapper gets 0, and the counter moves on for the next one.
        final int version = loggingConnectionVersion++;

        return new NdefConnection()
        {
            private void log(String msg)
            {
                // The version prefix separates interleaved log output when several wrapped
                // connections are alive at once.
                Log.d(LOG_TAG, "NdefConnection " + version + ": " + msg);
            }

            @Override
            public void connect()
                    throws IOException
            {
                log("Connecting.");

                try
                {
                    inner.connect();
                    log("Connected.");
                }
                catch (IOException ex)
                {
                    log("Couldn't connect. " + ex.getMessage());
                    // The same exception is rethrown, so the caller sees exactly the inner
                    // failure; the wrapper only adds the log line.
                    throw ex;
                }
            }

            @Override
            public void close()
                    throws IOException
            {
                log("Closing.");

                try
                {
                    inner.close();
                    log("Closed.");
                }
                catch (IOException ex)
                {
                    log("Couldn't close. " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public byte[] getCachedNdefMessage()
            {
                log("getCachedNdefMessage.");

                try
                {
                    byte[] body = inner.getCachedNdefMessage();

                    // A null body is logged as "<null>" instead of failing on body.length.
                    // Otherwise the length in brackets comes before the hex dump.
                    log("cached:  " + (body == null ? "<null>" : "[" + body.length + "] " + Utils.bytesToHexString(body)));

                    return body;
                }
                catch (Exception ex)
                {
                    log("Couldn't getCachedNdefMessage. " + ex.getMessage());
                    // getCachedNdefMessage declares no checked exception, so any failure is logged
                    // and then wrapped. Callers get a RuntimeException whose cause is the original
                    // exception, even if that was already unchecked.
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public byte[] getNdefMessage()
                    throws IOException
            {
                log("getNdefMessage.");

                try
                {
                    byte[] body = inner.getNdefMessage();

                    log("in:  " + (body == null ? "<null>" : "[" + body.length + "] " + Utils.bytesToHexString(body)));

                    return body;
                }
                catch (IOException ex)
                {
                    log("Couldn't getNdefMessage. " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public void writeNdefMessage(byte[] message)
                    throws IOException
            {
                // The payload is logged before the write, so it appears in the log even when the
                // write fails.
                log("out: " + (message == null ? "<null>" : "[" + message.length + "] " + Utils.bytesToHexString(message)));

                try
                {
                    inner.writeNdefMessage(message);
                }
                catch (IOException ex)
                {
                    // IOExceptions keep their type for the caller. Any other exception falls to
                    // the next handler, which logs its class name and wraps it in a
                    // RuntimeException.
                    log("Couldn't writeNdefMessage. " + ex.getMessage());
                    throw ex;
                }
                catch (Exception ex)
                {
                    log("Couldn't writeNdefMessage. [" + ex.getClass().getName() + "] " + ex.getMessage());
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public String describe()
            {
                // The "log->" prefix chains, so a connection that has been wrapped twice describes
                // itself as "log->log->" followed by the inner description.
                return "log->" + inner.describe();
            }

            @Override
            public int getMaxSize() { return inner.getMaxSize(); }
        };
    }

    /**
     * Exposes an {@link DataConnection} as an {@link IsoDepConnection}.
     */
    public static IsoDepConnection asIsoDepConnection(DataConnection dataConnection)
    {
        // DataConnection has no notion of timeout: getTimeout always reports 0 and setTimeout
        // discards its argument. The other calls are forwarded unchanged.
        return new IsoDepConnection()
        {
            @Override
            public int getTimeout() { return 0; }

            @Override
            public void setTimeout(int timeout) {}

            @Override
            public String describe()
            {
                // String concatenation uses the data connection's toString(), not describe().
                return "DataConnectionWrapper(" + dataConnection + ")";
            }

            @Override
            public void connect()
                    throws IOException
            {
                dataConnection.connect();
            }

            @Override
            public byte[] transceive(byte[] data)
                    throws IOException
            {
                return dataConnection.transceive(data);
            }

            @Override
            public void close()
                    throws IOException
            {
                dataConnection.close();
            }
        };
    }

    /**
     * Wraps an {@link IsoDepConnection} in another one which logs all its operations.
     */
    public static IsoDepConnection applyLogging(final IsoDepConnection inner)
    {
        if (inner == null)
        {
            return null;
        }

        // Uses the same counter as the NDEF logging wrapper, so versions are unique across both
        // wrapper kinds.
        final int version = loggingConnectionVersion++;

        return new IsoDepConnection()
        {
            private void log(String msg)
            {
                Log.d(LOG_TAG, "IsoDepConnection " + version + ": " + msg);
            }

            @Override
            public byte[] transceive(byte[] data)
                    throws IOException
            {
                // Unlike the NDEF wrapper, only the hex is logged here, with no length in
                // brackets.
                log("out: " + (data == null ? "<null>" : Utils.bytesToHexString(data)));

                try
                {
                    byte[] response = inner.transceive(data);
                    log("in:  " + (response == null ? "<null>" : Utils.bytesToHexString(response)));
                    return response;
                }
                catch(IOException ex)
                {
                    log("Error: " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public void setTimeout(int timeout)
            {
                // The timeout is logged before it is forwarded, so an attempt that then fails
                // inside the inner setTimeout is still recorded.
                log("Setting timeout to " + timeout + " ms.");
                inner.setTimeout(timeout);
            }

            @Override
            public int getTimeout()
            {
                return inner.getTimeout();
            }

            @Override
            public void connect()
                    throws IOException
            {
                log("Connecting.");

                try
                {
                    inner.connect();
                    log("Connected.");
                }
                catch (IOException ex)
                {
                    log("Couldn't connect. " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public void close()
                    throws IOException
            {
                log("Closing.");

                try
                {
                    inner.close();
                    log("Closed.");
                }
                catch (IOException ex)
                {
                    log("Couldn't close. " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public String describe()
            {
                return "log->" + inner.describe();
            }
        };
    }

    /**
     * Exposes an {@link NdefConnection} as an {@link DataConnection}.
     */
    public static DataConnection asDataConnection(NdefConnection ndef)
    {
        // NDEF has no request/response primitive, so this adapter builds one from a write followed
        // by a read.
        return new DataConnection()
        {
            @Override
            public void connect()
                    throws IOException
            {
                ndef.connect();
            }

            @Override
            public byte[] transceive(byte[] data)
                    throws IOException
            {
                // The write must come first: the returned bytes are whatever NDEF message the tag
                // exposes after the write has finished. If the write throws, no read happens.
                ndef.writeNdefMessage(data);
                return ndef.getNdefMessage();
            }

            @Override
            public void close()
                    throws IOException
            {
                ndef.close();
            }
        };
    }

    /**
     * A separate counter from the blocking wrappers, so the first async wrapper is
     * "AsyncDataConnection 0" whatever blocking wrappers exist.
     */
    private static int loggingAsyncDataConnectionVersion = 0;

    /**
     * Wraps an {@link AsyncDataConnection} in another one which logs all its operations.
     */
    public static AsyncDataConnection applyLogging(AsyncDataConnection connection)
    {
        if (connection == null)
        {
            return null;
        }

        final int version = loggingAsyncDataConnectionVersion++;

        return new AsyncDataConnection()
        {
            private void log(String msg)
            {
                Log.d(LOG_TAG, "AsyncDataConnection " + version + ": " + msg);
            }

            // Shared helper for all four async methods. It logs the start, with outgoing data when
            // given, and starts the call through Async.firstAsync. It then logs a failure and
            // rethrows it, or logs completion and passes the result through unchanged.
            private <TOut> Promise<TOut> execAsync(
                Func<Promise<TOut>, RuntimeException> call,
                String method,
                String outData,
                Func1<TOut, String, RuntimeException> inDataFormatter)
            {
                // A null outData leaves out the " Out: " part, so only transmitAsync logs a
                // payload at start.
                log(method + " start" + (outData != null ? " Out: " + outData : ""));

                return Async.firstAsync(
                    () -> call.invoke())
                .catchOnUi(ex ->
                {
                    log(method + " failed. " + ex);

                    // Rethrowing keeps the promise rejected for the caller instead of turning the
                    // failure into a result.
                    throw ex;
                })
                .continueOnUi(inData ->
                {
                    // Only receiveAsync passes a formatter, so only received bytes are shown. The
                    // other methods log just "completed".
                    log(method + " completed" + (inDataFormatter != null ? " In: " + inDataFormatter.invoke(inData) : ""));

                    return inData;
                });
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken ct)
            {
                return execAsync(
                    () -> connection.connectAsync(ct),
                    "connectAsync",
                    null,
                    null);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct)
            {
                return execAsync(
                    () -> connection.transmitAsync(data, ct),
                    "transmitAsync",
                    CodecUtils.toHex(data),
                    null);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct)
            {
                return execAsync(
                    () -> connection.receiveAsync(ct),
                    "receiveAsync",
                    null,
                    CodecUtils::toHex);
            }

            @Override
            public Promise<Void> closeAsync()
            {
                return execAsync(
                    () -> connection.closeAsync(),
                    "closeAsync",
                    null,
                    null);
            }
        };
    }

    /**
     * Returns a new instance of {@link AsyncDataConnection} which makes sure that
     * asynchronous operations are switched to the specified <paramref name="scheduler"/>.
     */
    public static AsyncDataConnection switchScheduler(
        AsyncScheduler scheduler,
        AsyncDataConnection connection)
    {
        // Each inner call is passed as a lambda rather than called here, so
        // Async.switchToScheduler decides where and when it runs. The arguments and the
        // cancellation token are captured unchanged.
        return new AsyncDataConnection()
        {
            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return Async.switchToScheduler(
                    scheduler,
                    () -> connection.connectAsync(cancellationToken));
            }

            @Override
            public Promise<Void> transmitAsync(
                byte[] data,
                CancellationToken cancellationToken)
            {
                return Async.switchToScheduler(
                    scheduler,
                    () -> connection.transmitAsync(data, cancellationToken));
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                return Async.switchToScheduler(
                    scheduler,
                    () -> connection.receiveAsync(cancellationToken));
            }

            @Override
            public Promise<Void> closeAsync()
            {
                return Async.switchToScheduler(
                    scheduler,
                    () -> connection.closeAsync());
            }
        };
    }

    /**
     * Exposes an {@link AsyncDataConnection} as an {@link TlcpMessageConnection},
     * providing the specified <paramref name="maxMessageSize"/> as message size limit.
     */
    public static TlcpMessageConnection asTlcpMessageConnection(
        AsyncDataConnection dataConnection,
        int maxMessageSize)
    {
        // Pure pass-through to the async data connection; the only added behaviour is the fixed
        // size limit.
        return new TlcpMessageConnection()
        {
            @Override
            public int getMaxSize()
            {
                // Returned as captured, with no check that it is positive.
                return maxMessageSize;
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return dataConnection.connectAsync(cancellationToken);
            }

            @Override
            public Promise<Void> transmitAsync(
                byte[] data,
                CancellationToken cancellationToken)
            {
                return dataConnection.transmitAsync(data, cancellationToken);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                return dataConnection.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> closeAsync()
            {
                return dataConnection.closeAsync();

            }
        };
    }

    /**
     * Connects to the specified <paramref name="ndef"/>, executes the <paramref name="func"/>
     * and ensures that the connection gets closed afterwards. Returns the result of the
     * <paramref name="func"/> operation. The execution happens on the worker thread.
    */
    public static <T> Promise<T> connectAndRunOnWorker(
        NdefConnection ndef,
        Func1<NdefConnection, T, Exception> func)
    {
        return Async.executeAsync(
            () ->
            {
                // connect is called before the try block. If it throws, close is not attempted and
                // the connect failure rejects the promise.
                ndef.connect();

                try
                {
                    // The function's return value becomes the promise value. An exception from
                    // func still propagates, but only after the finally block has tried to close.
                    return func.invoke(ndef);
                }
                finally
                {
                    try
                    {
                        ndef.close();
                    }
                    catch (Exception e)
                    {
                        // A close failure is logged and swallowed, so it never replaces func's
                        // result or exception.
                        Log.d(LOG_TAG, "Couldn't close connection.", e);
                    }
                }
            });
    }

    /**
     * If <paramref name="ndef"/> implements the {@link Disconnectable} interface,
     * its disconnection force method is called. Failures are logged and ignored.
     */
    public static Promise<Void> disconnectAsync(NdefConnection ndef)
    {
        // A connection that cannot be force-disconnected yields an already-completed promise with
        // a null result, and nothing runs on the worker.
        if (!(ndef instanceof Disconnectable))
        {
            return Async.PromiseFromResult(null);
        }

        Disconnectable disconnectable = (Disconnectable)ndef;

        // NB: Always call forceDisconnection on the worker thread.

        return connectAndRunOnWorker(
                ndef,
                (c) ->
                {
                    disconnectable.forceDisconnection();

                    // The cast gives the lambda the Void result type that Func1 needs here.
                    return (Void)null;
                })
                .catchOnUi(ex ->
                {
                    // Any failure in the chain, including a failed connect, reaches this handler
                    // and is logged.
                    Log.d(LOG_TAG, "forceDisconnection() raised an exception - nothing to worry about.");

                    // Returning null instead of rethrowing turns the failure into a null result,
                    // so callers of disconnectAsync do not receive a rejection from it.
                    return null;
                });
    }

    /**
     * Runs <paramref name="func"/> and after it completed guarantees that
     * {@link #disconnectAsync(NdefConnection)} gets invoked on <paramref name="ndef"/>.
     *
     * This is more or less a convenience method for a typical use of {@link #disconnectAsync(NdefConnection)}.
     */
    public static <T> Promise<T> runAndDisconnectAsync(
        NdefConnection ndef,
        Func<Promise<T>, RuntimeException> func)
    {
        // func is started through Async.firstAsync, and disconnectAsync is attached as the finally
        // step. Because disconnectAsync recovers from its own failures, the disconnect step adds
        // no rejection of its own.
        return Async.firstAsync(
                () -> func.invoke())
                .finallyAsyncOnUi(
                        () -> disconnectAsync(ndef));
    }

    /**
     * Converts a plain {@link NdefConnection} to a {@link DisconnectableNdefConnection}
     * using the specified <paramref name="forceDisconnectionFunc"/>.
     */
    public static DisconnectableNdefConnection makeDisconnectable(
            NdefConnection ndef,
            Action<IOException> forceDisconnectionFunc)
    {
        // Every NdefConnection method forwards directly to ndef; only forceDisconnection is new
        // behaviour.
        return new DisconnectableNdefConnection()
        {
            @Override
            public void connect()
                    throws IOException
            {
                ndef.connect();
            }

            @Override
            public void close()
                    throws IOException
            {
                ndef.close();
            }

            @Override
            public byte[] getCachedNdefMessage()
            {
                return ndef.getCachedNdefMessage();
            }

            @Override
            public byte[] getNdefMessage()
                    throws IOException
            {
                return ndef.getNdefMessage();
            }

            @Override
            public void writeNdefMessage(byte[] ndefMessage)
                    throws IOException
            {
                ndef.writeNdefMessage(ndefMessage);
            }

            @Override
            public String describe()
            {
                return ndef.describe();
            }

            @Override
            public int getMaxSize()
            {
                return ndef.getMaxSize();
            }

            @Override
            public void forceDisconnection()
                    throws IOException
            {
                // With a null function, forceDisconnection does nothing and returns normally.
                if (forceDisconnectionFunc != null)
                {
                    forceDisconnectionFunc.invoke();
                }
            }
        };
    }

    /**
     * 'Emulates' an {@link AsyncDataConnection} with a normal {@link DataConnection} instance,
     * ensuring that {@link DataConnection#transceive(byte[])} is invoked
     * upon calling {@link AsyncDataConnection#transmitAsync(byte[], CancellationToken)} and results
     * are returned as with subsequent calls to {@link AsyncDataConnection#receiveAsync(CancellationToken)}.
     */
    public static AsyncDataConnection asAsyncDataConnection(final DataConnection connection)
    {
        return new AsyncDataConnection()
        {
            // Holds the transceive promise between transmitAsync and receiveAsync; null means no
            // exchange is waiting. This allows at most one exchange in flight per wrapper.
            private Promise<byte[]> pendingResponse;

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                // NB: Run the connection operation on a worker thread, the callback on the UI thread.

                return Async.executeAsync(
                    () ->
                    {
                        // Cancellation is checked once, before connect. A cancellation requested
                        // while connect is blocking is not seen by this lambda.
                        cancellationToken.throwIfCancellationRequested();

                        connection.connect();

                        return null;
                    })
                    .continueOnUi(
                        (r) ->
                        {
                            // Once the connect completes, any leftover pending response from an
                            // earlier session is dropped, so the first transmit after a connect is
                            // not rejected.
                            pendingResponse = null;

                            return null;
                        });
            }

            @Override
            public Promise<Void> transmitAsync(
                    byte[] data,
                    CancellationToken cancellationToken)
            {
                // A second transmit before the matching receive fails with IllegalStateException,
                // and the earlier pending response is left in place.
                if (pendingResponse != null)
                {
                    return Async.PromiseFromException(new IllegalStateException("response pending"));
                }

                // transceive runs inside Async.executeAsync. The same promise is stored as the
                // pending response and also drives the promise that transmitAsync returns.
                final Promise<byte[]> response = Async.executeAsync(
                    () ->
                    {
                        cancellationToken.throwIfCancellationRequested();

                        return connection.transceive(data);
                    }).cancelable(cancellationToken, true);

                // Stored before returning, so receiveAsync can be called as soon as transmitAsync
                // returns, even before the transceive has finished.
                pendingResponse = response;

                // On failure the pending slot is cleared so that a new transmit is allowed. On
                // success it stays set until receiveAsync takes it. asVoid drops the bytes from
                // the transmit result.
                return response
                        // ensure that pendingResponse = null happens on the UI thread.
                        .catchOnUi((ex) -> { pendingResponse = null; throw ex; })
                        .asVoid();
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                try
                {
                    // A cancelled token fails the receive before pendingResponse is read, so the
                    // pending response stays available for a later receive.
                    cancellationToken.throwIfCancellationRequested();
                }
                catch (Exception e)
                {
                    return Async.PromiseFromException(e);
                }

                Promise<byte[]> response = pendingResponse;
                if (response == null)
                {
                    return Async.PromiseFromException(
                            new IllegalStateException("no response pending"));
                }

                // Cleared before returning, so each transmit feeds exactly one receive. For
                // example, transmit, receive, receive makes the second receive fail with "no
                // response pending".
                pendingResponse = null;

                // The receive's own token is attached on top of the token already attached in
                // transmitAsync, so either token can cancel the same underlying response.
                return response.cancelable(cancellationToken, true);
            }

            @Override
            public Promise<Void> closeAsync()
            {
                // NB: Ensure that close is run on a worker thread.

                return Async.executeAsync(
                    () ->
                    {
                        // close runs inside Async.executeAsync with no cancellation check. It does
                        // not clear pendingResponse; the next successful connectAsync does that.
                        connection.close();

                        return null;
                    });
            }
        };
    }
}
