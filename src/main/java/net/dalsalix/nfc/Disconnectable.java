package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A connection whose peer can be told to end the session.
 */
public interface Disconnectable {

    void forceDisconnection() throws IOException;
}
