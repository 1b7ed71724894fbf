/*
 * Mutable bean carrying a lock id, an rcl serial number and the rcl bytes, all set through
 * setters.
 */
package net.dalsalix.mc.model;

public class RevocationListDto {

    private String lockId;
    /**
     * Primitive long, so an unset serial reads as 0, not null.
     */
    private long rclSerialNo;
    private byte[] rcl;

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public long getRclSerialNo() {
        return rclSerialNo;
    }

    public void setRclSerialNo(long rclSerialNo) {
        this.rclSerialNo = rclSerialNo;
    }

    public byte[] getRcl() {
        return rcl;
    }

    public void setRcl(byte[] rcl) {
        this.rcl = rcl;
    }
}
