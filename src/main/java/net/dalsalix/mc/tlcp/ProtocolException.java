/*
 * Checked exception that pairs a ProtocolError code with either a cause or a message, and
 * getProtocolError returns that code for callers to branch on.
 */
package net.dalsalix.mc.tlcp;

public class ProtocolException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Contains any non locale-specific error code. Valid values are defined in {@link ProtocolError}.
     */
    private final int protocolError;

    public int getProtocolError() {
        return protocolError;
    }

    public ProtocolException(int protocolError, Throwable inner) {
        super(inner);
        this.protocolError = protocolError;
    }

    public ProtocolException(int protocolError, String msg) {
        super(msg);
        this.protocolError = protocolError;
    }

    /**
     * Builds the message from the bare number, so code 2 gives "Protocol error: 2".
     */
    public ProtocolException(int protocolError) {
        this(protocolError, "Protocol error: " + protocolError);
    }

}
