/*
 * Immutable record holding a record type, the optional number of a related record and a raw
 * payload.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a single record.
 */
public class TapkeyRecord extends Entity {

    private final RecordType recordType;
    private final Integer relatesToRecordNo;
    private final byte[] payload;

    public TapkeyRecord(RecordType recordType, Integer relatesToRecordNo, byte[] payload) {

        this.recordType = recordType;
        this.relatesToRecordNo = relatesToRecordNo;
        this.payload = payload;
    }

    /**
     * Shorthand for records that relate to no other record; relatesToRecordNo is left null, so
     * callers must null-check getRelatesToRecordNo before unboxing it.
     */
    public TapkeyRecord(RecordType type, byte[] payload) {
        this(type, null, payload);
    }

    public RecordType getRecordType() {
        return this.recordType;
    }

    public Integer getRelatesToRecordNo() {
        return this.relatesToRecordNo;
    }

    public byte[] getPayload() {
        return this.payload;
    }
}
