package net.dalsalix.nfc;

import java.io.IOException;

/**
 * Lowest level communication interface to NFC devices.
 */
public interface DataConnection {

    /**
     * Opens the link used by transceive. Iso7816Client forwards its connect and close here.
     */
    void connect() throws IOException;

    /**
     * Sends data to the second communication party.
     * @param data Data to be sent.
     * @return Data received from the second communication party.
     * @throws IOException
     */
    byte[] transceive(byte[] data) throws IOException;

    void close() throws IOException;
}
