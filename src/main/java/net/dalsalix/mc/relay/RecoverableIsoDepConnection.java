package net.dalsalix.mc.relay;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Provide access to NFC communication. Augmented by a close wrapper that will automatically reopen the connection
 * on the first try in case of an exception.
 *
 */
public class RecoverableIsoDepConnection implements IsoDepConnection {

    private final static String LOG_TAG = RecoverableIsoDepConnection.class.getSimpleName();

    private final byte[] uid;

    private final Object syncObj = new Object();

    private Integer timeoutMilliseconds;
    private IsoDepConnection innerConnection;
    private boolean innerConnected;
    private boolean outerConnected;
    private boolean closed;

    /**
     * Create for the tag with the given uid.
     *
     * @param uid The associated uid.
     */
    public RecoverableIsoDepConnection(byte[] uid) {
        this.uid = uid;
        this.outerConnected = false;
        this.innerConnected = false;
    }

    /**
     * Mark this connection as connected. The inner connection is connected lazily on first use.
     */
    @Override
    public void connect() {
        synchronized (syncObj) {
            if (outerConnected) {
                // A second connect() without close() in between is rejected.
                throw new IllegalStateException();
            }
            outerConnected = true;
            closed = false;
        }
    }

    /**
     * @see IsoDepConnection#transceive(byte[])
     */
    @Override
    public byte[] transceive(byte[] cmd) throws IOException {
        IsoDepConnection localConn = null;
        boolean localConnected;
        Integer localTimeout;

        synchronized (syncObj) {
            if (!outerConnected)
                throw new IllegalStateException();

            // Wait until connection has been set or everything has been closed.
            while (innerConnection == null && !closed) {
                try {
                    syncObj.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (closed)
                throw new IOException("Connection closed.");

            localConnected = innerConnected;
            localConn = innerConnection;
            localTimeout = timeoutMilliseconds;
            // Marked as connected while still holding the lock, so only the first caller after a
            // replacement runs connect() and applies the timeout; later callers go straight to
            // transceive.
            innerConnected = true;
        }

        try {
            if (!localConnected) {
                localConn.connect();

                if (localTimeout != null) {
                    localConn.setTimeout(localTimeout);
                }
            }

            return localConn.transceive(cmd);

        } catch(IOException e) {
            Log.i(LOG_TAG, "Transceive error: " + e.getMessage());
            Log.d(LOG_TAG, "Transceive error.", e);

            // Immediately try to reconnect.
            try {
                localConn.close();
                localConn.connect();
                return localConn.transceive(cmd);
            } catch(Exception e2) {
                Log.i(LOG_TAG, "Couldn't reestablish connection.", e2);
                try {
                    localConn.close();
                } catch(Exception e3) {
                    Log.w(LOG_TAG, "Couldn't close connection.", e3);
                }

                synchronized (syncObj) {
                    // Clear only if replaceConnection() has not swapped in a newer connection
                    // meanwhile, so a fresh connection is not discarded. The next transceive then
                    // waits for a replacement.
                    if (innerConnection == localConn) {
                        innerConnection = null;
                        innerConnected = false;
                    }
                }

                throw new TagTemporarilyLostException(e);
            }
        }
    }

    /**
     * Close a connection that was established by "Connect". It is safe to call close() even if
     * the connection is already closed.
     *
     * @throws IOException If closing the inner connection fails.
     */
    @Override
    public void close() throws IOException {
        IsoDepConnection localConn = null;
        synchronized (syncObj) {
            // Closing before connect() or closing twice is a no-op.
            if (!outerConnected) {
                return;
            }

            // Only an inner connection that was actually connected gets closed.
            localConn = innerConnected ? innerConnection : null;
            innerConnection = null;
            innerConnected = false;
            outerConnected = false;
            // A transceive() waiting for a connection throws IOException; connect() clears this.
            closed = true;
            syncObj.notifyAll();

            if (localConn != null) {
                localConn.close();
            }
        }
    }

    public void replaceConnection(byte[] uid, IsoDepConnection connection) {
        if (uid == null || connection == null) {
            throw new IllegalArgumentException();
        }
        // Only a connection to the same tag, by uid content, may replace the current one.
        if (!Arrays.equals(this.uid, uid)) {
            throw new IllegalArgumentException();
        }

        Log.i(LOG_TAG, "Replacing connection.");
        IsoDepConnection localConn = null;

        synchronized (syncObj) {
            // The previous connection is closed outside the lock, and only if it had been
            // connected.
            localConn = innerConnected ?  innerConnection : null;
            innerConnection = connection;
            // The new connection is connected lazily by the next transceive().
            innerConnected = false;
            syncObj.notifyAll();
        }

        if (localConn != null) {
            try {
                localConn.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public byte[] getUid() {
        return uid;
    }

    /**
     * @see net.dalsalix.nfc.IsoDepConnection#getTimeout()
     */
    @Override
    public int getTimeout() {
        synchronized (syncObj) {
            // Falls back to 125 ms until setTimeout() is called.
            return timeoutMilliseconds == null ? 125 : timeoutMilliseconds;
        }
    }

    /**
     * @see net.dalsalix.nfc.IsoDepConnection#setTimeout(int)
     */
    @Override
    public void setTimeout(int milliseconds) {
        synchronized (syncObj) {
            timeoutMilliseconds = milliseconds;
            if (innerConnection != null) {
                innerConnection.setTimeout(milliseconds);
            }
        }
    }

    /**
     * Returns a string with information about this instance.
     *
     * @return A human-readable description of this instance.
     */
    @Override
    public String describe() {
        return "recoverable->" + (innerConnection == null ? "<none>" : innerConnection.describe());
    }

    public boolean hasConnection() {
        return innerConnection != null;
    }
}
