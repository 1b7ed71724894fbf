package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.nfc.AsyncDataConnection;

/**
 * A data connection that transmits and receives one whole TLCP message at a time.
 */
public interface TlcpMessageConnection extends AsyncDataConnection {

    /**
     * Returns the largest message size, in bytes, the connection can carry.
     */
    int getMaxSize();
}
