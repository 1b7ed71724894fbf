/*
 * Builds TLCP connections to a lock that is reached through an NDEF connection. Each request is
 * wrapped into an NDEF message and written, and the reply is read back and unwrapped. Under the
 * message connection sit, in order, a logging wrapper, a blocking DataConnection adapter and an
 * asynchronous adapter. getTlcpConnection also feeds the lock's hello message, taken from the
 * connection's cached NDEF message, into the new TlcpConnection before returning it.
 */
package net.dalsalix.mc.utils;

import java.io.IOException;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.nfc.NdefUtils;
import net.dalsalix.mc.nfc.NfcLogger;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.NdefConnection;

public class LockConnectionUtils {

    private LockConnectionUtils() {
    }

    /**
     * Processes the hello message and returns an initialized TLCP connection
     *
     * @param serverClock
     * @param ndefConnection
     * @return An initialized TLCP connection.
     */
    public static TlcpConnection getTlcpConnection(final ServerClock serverClock, final NdefConnection ndefConnection, final TransportChannel transportChannel) {

        // The hello comes from the cached message rather than from a fresh read of the tag.
        byte[] helloMessage = NdefUtils.unwrapMessageFromNdef(ndefConnection.getCachedNdefMessage());

        TlcpMessageConnection tlcpMessageConnection = getTlcpMessageConnection(ndefConnection);

        TlcpConnection tlcpConnection = new TlcpConnection(serverClock, tlcpMessageConnection, transportChannel);
        // The hello is processed before the connection is returned, so callers receive a
        // connection that is already past that step.
        tlcpConnection.processHelloMessage(helloMessage);

        return tlcpConnection;
    }

    private static DataConnection asLockDataConnection(final NdefConnection ndef) {
        return new DataConnection() {
            @Override
            public void connect() throws IOException {
                ndef.connect();
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                // Each exchange is one write followed by one read. A null request is written as
                // null without wrapping, a null response is passed back as null, and an unwrap
                // failure is rethrown as IOException so callers see a single error type.
                byte[] wrappedData = data == null ? null : NdefUtils.wrapMessageIntoNdef(data);
                ndef.writeNdefMessage(wrappedData);

                byte[] response = ndef.getNdefMessage();
                if (response == null)
                    return null;
                try {
                    return NdefUtils.unwrapMessageFromNdef(response);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            @Override
            public void close() throws IOException {
                ndef.close();
            }
        };
    }

    public static TlcpMessageConnection getTlcpMessageConnection(NdefConnection ndef) {
        // Logging wraps the raw NDEF connection, so it sees the messages in their wrapped form as
        // they are exchanged with the tag.
        final AsyncDataConnection asyncDataConnection = ConnectionUtils.asAsyncDataConnection(asLockDataConnection(NfcLogger.applyLogging(ndef)));
        return new TlcpMessageConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                return asyncDataConnection.connectAsync(cancellationToken);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken) {
                return asyncDataConnection.transmitAsync(data, cancellationToken);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
                return asyncDataConnection.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> closeAsync() {
                return asyncDataConnection.closeAsync();
            }

            @Override
            public int getMaxSize()
            {
                // Reports the payload room left after the NDEF wrapping overhead. A tag whose
                // limit does not exceed the overhead gives 0 rather than a negative size.
                int size = ndef.getMaxSize();
                if (size <= NdefUtils.NdefMessageSizeOverhead)
                    return 0;
                return size - NdefUtils.NdefMessageSizeOverhead;
            }
        };
    }
}
