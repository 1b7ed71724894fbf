package net.dalsalix.mc.manager;

/**
 * A REST call failed in transport, before any response was received. The cause is the transport
 * failure.
 */
public class ServerCommunicationException extends Exception {

    public ServerCommunicationException(Exception cause) {
        super(cause);
    }
}
