package net.dalsalix.mc.tlcp.model;

/**
 * A record that is not decoded here but forwarded to the server as it is.
 */
public class PassThroughRecord extends TapkeyRecord {

    public PassThroughRecord(RecordType recordType, byte[] payload) {
        super(recordType, payload);
    }
}
