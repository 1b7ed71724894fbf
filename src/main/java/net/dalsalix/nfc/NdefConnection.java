package net.dalsalix.nfc;

import java.io.IOException;

/**
 * To be implemented for NDEF based communication (e.g. Transponder)
 */
public interface NdefConnection {

    void connect() throws IOException;

    void close() throws IOException;

    /**
     * Returns the last message held without contacting the tag. Type4NdefTagClient returns null
     * before its first read.
     */
    byte[] getCachedNdefMessage();
    byte[] getNdefMessage() throws IOException;
    void writeNdefMessage(byte[] data) throws IOException;

    String describe();

    /**
     * Returns the maximum size of a writeable NDEF message.
     */
    int getMaxSize();
}
