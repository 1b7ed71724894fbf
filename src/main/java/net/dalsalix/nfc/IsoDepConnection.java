package net.dalsalix.nfc;

/**
 * Basic interface of a ISO-DEP or similar card client.<br/>
 * <br/>
 * This is a minimal interface similar to 'android.nfc.tech.IsoDep'.
 */
public interface IsoDepConnection extends DataConnection {

    int getTimeout();

    void setTimeout(int timeout);

    /**
     * Text used by Iso7816Client.describe for this connection.
     */
    String describe();
}
