/*
 * Emulated card application that lets local code drive an ISO-DEP exchange in reverse. After
 * selection, a reader command with the Tapkey CLA/INS and empty data opens a ReverseConnection.
 * Its transceive sends the caller's bytes as the response APDU and blocks until the reader's next
 * such command delivers data, which transceive returns. The APDU-delivery thread and a worker
 * thread calling transceive share each connection's state under one lock, and connectionCount
 * stamps each connection so it cannot send into a later session.
 */
package net.dalsalix.nfc.ce;

import java.io.IOException;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.DisconnectableIsoDepConnection;
import net.dalsalix.nfc.TapkeyApduContstants;

public class TapkeyReverseConnectionTag extends SelectableTag {
    /**
     * Two threads meet here: the APDU-delivery thread calls processCommandApdu and onDeactivated,
     * and a worker calls connect, transceive and close. Every state change happens under
     * syncObject and is followed by notifyAll, so a blocked transceive rechecks its state.
     */
    private static class ReverseConnection implements DisconnectableIsoDepConnection {
        public interface VersionedResponseConsumer {
            void sendResponseApdu(int version, byte[] response) throws IOException;
            void forceDisconnection(int version) throws IOException;
        }

        /**
         * NotConnected, then connect to Idle, transceive to WaitingForData, processCommandApdu to
         * DataAvailable, and back to Idle; Deactivated is terminal, since no method leaves it.
         */
        private enum State {
            NotConnected,
            Idle,
            WaitingForData,
            DataAvailable,
            Deactivated
        }

        private final int version;
        private final VersionedResponseConsumer responseConsumer;
        private final Object syncObject = new Object();
        /**
         * This is the thread that created the connection, which is the thread delivering APDUs.
         * Blocking calls are refused on it because transceive waits for data that only this thread
         * can supply.
         */
        private final long mainThreadId;

        /**
         * Milliseconds that transceive waits for the reader's next command; the default is 5000.
         */
        private int timeout;
        private State state;
        private byte[] data;

        public ReverseConnection(int version, VersionedResponseConsumer responseConsumer) {
            this.version = version;
            this.responseConsumer = responseConsumer;
            state = State.NotConnected;
            mainThreadId = Thread.currentThread().getId();
            timeout = 5000;
        }

        /**
         * Receives the data of a reverse-connection command. null is ignored and returns false;
         * otherwise a transceive must be waiting, or IllegalStateException is thrown.
         */
        public boolean processCommandApdu(byte[] data) {
            if(data == null) {
                return false;
            } else {
                synchronized (syncObject) {
                    if(state != State.WaitingForData || this.data != null) {
                        throw new IllegalStateException();
                    }

                    this.data = data;
                    state = State.DataAvailable;
                    syncObject.notifyAll();
                }
                return true;
            }
        }

        /**
         * Wakes any transceive, which then throws "Tag lost."; later connect and transceive calls
         * fail the same way.
         */
        public void onDeactivated() {
            synchronized (syncObject) {
                state = State.Deactivated;
                data = null;
                syncObject.notifyAll();
            }
        }

        private void verifyThread() {
            if(Thread.currentThread().getId() == mainThreadId) {
                throw new IllegalStateException("Must not be called on main thread.");
            }
        }

        @Override
        public void connect() throws IOException {
            verifyThread();

            synchronized (syncObject) {
                if(state == State.Deactivated) {
                    throw new IOException("Tag lost.");
                } else if(state != State.NotConnected) {
                    throw new IllegalStateException("Already connected.");
                } else {
                    state = State.Idle;
                }
            }
        }

        @Override
        public byte[] transceive(byte[] data) throws IOException {
            verifyThread();

            synchronized (syncObject) {
                if(state == State.Deactivated) {
                    throw new IOException("Tag lost.");
                } else if(state != State.Idle) {
                    throw new IllegalStateException();
                } else {
                    // The state is set before sending so that a command arriving straight after
                    // the response finds WaitingForData; the lock is not held during the send.
                    state = State.WaitingForData;
                }
            }

            try
            {
                responseConsumer.sendResponseApdu(this.version, data);
            }
            catch(IOException e)
            {
                // A failed send, including a stale version rejected by sendFrame, ends the
                // connection for good.
                onDeactivated();
                throw e;
            }

            byte[] responseData;

            synchronized (syncObject) {
                // wait can return early on notifyAll or spuriously, so elapsed time is recomputed
                // each round against the current timeout. For example, with timeout 5000, a wake
                // at 2000 ms from setTimeout(1000) gives dt 2000, which ends the loop with
                // "Timeout.". A timeout of zero or less skips waiting entirely.
                long t0 = System.currentTimeMillis();
                long dt = 0;

                while(state == State.WaitingForData && dt < timeout) {
                    try {
                        syncObject.wait(timeout - dt);
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted.");
                    }
                    dt = System.currentTimeMillis() - t0;
                }

                switch(state) {
                    case DataAvailable:
                        responseData = this.data;
                        this.data = null;
                        state = State.Idle;
                        break;

                    case WaitingForData:
                        throw new IOException("Timeout.");

                    case Deactivated:
                        throw new IOException("Tag lost.");

                    case NotConnected:
                        throw new IOException("Connection closed.");

                    default:
                        throw new IllegalStateException();
                }
            }

            return responseData;
        }

        /**
         * Wakes a waiting transceive, which then throws "Connection closed."; connect may then
         * reopen the connection, while a Deactivated connection is left unchanged.
         */
        @Override
        public void close() throws IOException {
            synchronized (syncObject) {
                if(state == State.Deactivated) {
                    return;
                }
                // Outside Idle, a delivered reply may be unread, so it is dropped.
                if(state != State.Idle) {
                    data = null;
                }
                state = State.NotConnected;
                syncObject.notifyAll();
            }
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public void setTimeout(int milliseconds) {
            synchronized (syncObject) {
                timeout = milliseconds;
                syncObject.notifyAll();
            }
        }

        @Override
        public String describe() {
            return "reverseCE(" + version + ")";
        }

        /**
         * Marks the connection Deactivated, then sends Response_UnreverseConnection with the lock
         * released; a second call returns without sending.
         */
        @Override
        public void forceDisconnection() throws IOException {
            synchronized (syncObject)
            {
                if(state == State.Deactivated) {
                    return;
                }
                else
                {
                    state = State.Deactivated;
                    data = null;
                    syncObject.notifyAll();
                }
            }
            responseConsumer.forceDisconnection(version);
        }
    }

    public interface ConnectionCallback {
        void onNewConnection(DisconnectableIsoDepConnection newConnection);
    }

    private final ConnectionCallback connectionCallback;
    /**
     * Session counter raised on every accepted SELECT and every deactivation; each
     * ReverseConnection keeps the value current at its creation as its version.
     */
    private int connectionCount = 0;
    private ReverseConnection currentConnection;

    public TapkeyReverseConnectionTag(byte[] aid, ConnectionCallback connectionCallback) {
        super(aid);
        this.connectionCallback = connectionCallback;
    }

    /**
     * Each SELECT starts a new session, so a connection opened under an earlier selection can no
     * longer send frames.
     */
    @Override
    protected void onSelected(APDU apdu) {
        super.onSelected(apdu);
        ++connectionCount;
    }

    @Override
    protected boolean processCommandApduInternal(APDU apdu, ResponseConsumer responseConsumer) {
        // Only the reverse-connection CLA/INS is handled here; anything else returns false, and
        // the base class answers SW_FUNC_NOT_SUPPORTED.
        if(apdu.getCla() == TapkeyApduContstants.CLA && apdu.getIns() == TapkeyApduContstants.ReverseConnection_INS) {
            if(currentConnection != null) {
                // An open connection takes the data as the reply to its pending transceive; true
                // is returned, so no status word is sent here.
                currentConnection.processCommandApdu(apdu.getData());
            } else {
                // Without an open connection, only a command with empty data opens one; non-empty
                // data is refused.
                if(apdu.getData() != null && apdu.getData().length != 0) {
                    return false;
                } else {
                    ReverseConnection newConnection = new ReverseConnection(connectionCount, new ReverseConnection.VersionedResponseConsumer() {
                        private void sendFrame(int version, byte[] frame) throws IOException
                        {
                            // A SELECT or deactivation since creation has changed connectionCount,
                            // so frames from an older connection fail with "Tag lost." instead of
                            // reaching a newer session.
                            if ( TapkeyReverseConnectionTag.this.connectionCount != version) {
                                throw new IOException("Tag lost.");
                            } else {
                                responseConsumer.sendResponseApdu(frame);
                            }
                        }

                        @Override
                        public void sendResponseApdu(int version, byte[] response) throws IOException {
                            // The payload is followed by 0x9000: a 3-byte response becomes a
                            // 5-byte frame ending in 90 00.
                            byte[] sw = ISO7816Constants.SW_NO_ERROR ;
                            byte[] rApdu = new byte[response.length + sw.length];
                            System.arraycopy(response, 0, rApdu, 0, response.length);
                            System.arraycopy(sw, 0, rApdu, response.length, sw.length);
                            sendFrame(version, rApdu);
                        }

                        @Override
                        public void forceDisconnection(int version) throws IOException {
                            sendFrame(version, TapkeyApduContstants.Response_UnreverseConnection);
                        }
                    });

                    // The opening command gets no frame yet; the connection's first transceive
                    // answers it through the captured responseConsumer.
                    currentConnection = newConnection;

                    if(connectionCallback != null) {
                        connectionCallback.onNewConnection(newConnection);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDeactivated(int reason) {
        super.onDeactivated(reason);

        // Deactivation also raises connectionCount; the current connection is then marked lost and
        // dropped, so the next opening command creates a new one.
        ++connectionCount;
        final ReverseConnection current = currentConnection;
        if(current != null) {
            current.onDeactivated();
            currentConnection = null;
        }
    }

    /**
     * Returns null while no connection is open.
     */
    public DisconnectableIsoDepConnection getIsoDepConnection() {
        return currentConnection;
    }
}
