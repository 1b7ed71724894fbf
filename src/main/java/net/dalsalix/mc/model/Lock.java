/*
 * Mutable serializable bean for a lock record. It holds the lock's ids, its type both as an id and
 * as a LockType object, the owner account id, bind and unbind dates, a title and description, and
 * an rcl serial number with its date. Fields are written only by their setters or by direct
 * package access and are never initialised here, so each starts null.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

/**
 * serialVersionUID is 1L, so changing field types breaks reading earlier instances. Fields are
 * package-private, so other classes in net.dalsalix.mc.model can read and write them without the
 * setters.
 */
public class Lock implements Serializable {

    private static final long serialVersionUID = 1L;

    String id;

    String physicalLockId;

    String lockTypeId;

    /**
     * Kept beside lockTypeId with no link between them; setting one leaves the other unchanged, so
     * callers must keep them in step.
     */
    LockType lockType;

    String ownerAccountId;

    Date bindDate;

    Date unbindDate;

    String title;

    String description;

    /**
     * Boxed Long, so an unknown serial stays null rather than 0, unlike the primitive long in
     * RevocationListDto.
     */
    Long rclSerialNo;

    Date rclDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhysicalLockId() {
        return physicalLockId;
    }

    public void setPhysicalLockId(String physicalLockId) {
        this.physicalLockId = physicalLockId;
    }

    public String getOwnerAccountId() {
        return ownerAccountId;
    }

    public void setOwnerAccountId(String ownerAccountId) {
        this.ownerAccountId = ownerAccountId;
    }

    public Date getBindDate() {
        return bindDate;
    }

    public void setBindDate(Date bindDate) {
        this.bindDate = bindDate;
    }

    public Date getUnbindDate() {
        return unbindDate;
    }

    public void setUnbindDate(Date unbindDate) {
        this.unbindDate = unbindDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getRclSerialNo() {
        return rclSerialNo;
    }

    public void setRclSerialNo(Long rclSerialNo) {
        this.rclSerialNo = rclSerialNo;
    }

    public Date getRclDate() {
        return rclDate;
    }

    public void setRclDate(Date rclDate) {
        this.rclDate = rclDate;
    }

    public LockType getLockType() {
        return lockType;
    }

    public void setLockType(LockType lockType) {
        this.lockType = lockType;
    }

    public String getLockTypeId() {
        return lockTypeId;
    }

    public void setLockTypeId(String lockTypeId) {
        this.lockTypeId = lockTypeId;
    }
}
