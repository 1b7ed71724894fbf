package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a response to a command received from a remote device or an upperlayer.
 */
public class Response extends Entity {


    private final int responseCode;
    private final byte[] callerData;
    /**
     * Untyped payload whose concrete class depends on the command answered. It may be null, and
     * callers must cast it themselves.
     */
    private final Object extraData;

    public Response(int responseCode, byte[] callerData, Object extraData) {

        this.responseCode = responseCode;
        this.callerData = callerData;
        this.extraData = extraData;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public byte[] getCallerData() {
        return this.callerData;
    }

    public Object getExtraData() {
        return this.extraData;
    }
}
