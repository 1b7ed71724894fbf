/*
 * Immutable bundle of a lock id, the time it was received on the mobile, a record type string and
 * the raw bytes, all set once by the constructor.
 */
package net.dalsalix.mc.model;

import java.util.Date;

/**
 * A TTCP package with meta information.
 */
public class TtcpPackage {

    public TtcpPackage(String lockId,
                       Date receivedAtMobileTime,
                       String recordType,
                       byte[] data){
        this.lockId = lockId;
        this.receivedAtMobileTime = receivedAtMobileTime;
        this.recordType = recordType;
        this.data = data;
    }

    private final String lockId;

    public String getLockId() {
        return lockId;
    }

    private final Date receivedAtMobileTime;

    public Date getReceivedAtMobileTime() {
        return receivedAtMobileTime;
    }

    private final String recordType;

    public String getRecordType() {
        return recordType;
    }

    /**
     * Kept as the caller's array and returned as is, so writes to it by either side alter the
     * package.
     */
    private final byte[] data;

    public byte[] getData() {
        return data;
    }
}
