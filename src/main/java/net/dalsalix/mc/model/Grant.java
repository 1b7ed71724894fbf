/*
 * Mutable serializable record of one grant. It links a lock id and a contact id with two validity
 * dates, a state string, a card id and an iCal restriction string, and it can also carry Lock and
 * Owner objects. The full constructor or the setters fill the eight scalar fields, while boundLock
 * and owner are filled only by their setters. equals and hashCode read the same eight scalar
 * fields, so the two attached objects never affect equality.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class Grant implements Serializable {

    /**
     * Fixed serialization id, so serialized grants still match this class after compatible edits
     * to it.
     */
    private static final long serialVersionUID = -5460662947413270146L;

    private String id;
    private String boundLockId;

    /* Id of the user that this has been granted to. */
    private String contactId;

    private Date validFrom;
    private Date validBefore;

    private String state;
    private String boundCardId;

    /* The iCal time restriction. */
    private String timeRestrictionIcal;

    /* Optional meta information about the lock. */
    private Lock boundLock;

    /* Optional meta information about the owner. */
    private Owner owner;

    public Grant()
    {
    }

    /**
     * Leaves boundLock and owner null; set them afterwards through their setters when that
     * metadata is at hand.
     */
    public Grant(String id, String boundLockId, String contactId, Date validFrom, Date validBefore, String state, String boundCardId,
                 String timeRestrictionIcal)
    {
        this.id = id;
        this.boundLockId = boundLockId;
        this.contactId = contactId;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.state = state;
        this.boundCardId = boundCardId;
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getBoundLockId()
    {
        return boundLockId;
    }

    public void setBoundLockId(String boundLockId)
    {
        this.boundLockId = boundLockId;
    }

    public String getContactId()
    {
        return contactId;
    }

    public void setContactId(String contactId)
    {
        this.contactId = contactId;
    }

    public Date getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(Date value)
    {
        this.validFrom = value;
    }

    public Date getValidBefore()
    {
        return validBefore;
    }

    public void setValidBefore(Date value)
    {
        this.validBefore = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getBoundCardId() {
        return boundCardId;
    }

    public void setBoundCardId(String boundCardId) {
        this.boundCardId = boundCardId;
    }

    public Lock getBoundLock() {
        return boundLock;
    }

    public void setBoundLock(Lock boundLock) {
        this.boundLock = boundLock;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public String getTimeRestrictionIcal() {
        return timeRestrictionIcal;
    }

    public void setTimeRestrictionIcal(String timeRestrictionIcal) {
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    /**
     * Changing any compared field while the grant is in a hash-based set, or is a map key, changes
     * its hash, so it may then not be found there.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an instance of a subclass is never equal to a plain Grant, even
        // when its fields are equal.
        if (o == null || getClass() != o.getClass()) return false;

        Grant grant = (Grant) o;

        // Each field check counts two nulls as equal and a null against a non-null as unequal.
        if (id != null ? !id.equals(grant.id) : grant.id != null) return false;
        if (boundLockId != null ? !boundLockId.equals(grant.boundLockId) : grant.boundLockId != null) return false;
        if (contactId != null ? !contactId.equals(grant.contactId) : grant.contactId != null) return false;
        if (validFrom != null ? !validFrom.equals(grant.validFrom) : grant.validFrom != null) return false;
        if (validBefore != null ? !validBefore.equals(grant.validBefore) : grant.validBefore != null) return false;
        if (timeRestrictionIcal != null ? !timeRestrictionIcal.equals(grant.timeRestrictionIcal) : grant.timeRestrictionIcal != null) return false;
        if (state != null ? !state.equals(grant.state) : grant.state != null) return false;
        return boundCardId != null ? boundCardId.equals(grant.boundCardId) : grant.boundCardId == null;

    }

    /**
     * Combines the same fields as equals, counting each null as 0, by folding with result = 31 *
     * result + h. Example: with every field null except timeRestrictionIcal = "a", each step stays
     * 0 until the last one adds 97, so the result is 97. Sums wrap around on int overflow.
     */
    @Override public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (boundLockId != null ? boundLockId.hashCode() : 0);
        result = 31 * result + (contactId != null ? contactId.hashCode() : 0);
        result = 31 * result + (validFrom != null ? validFrom.hashCode() : 0);
        result = 31 * result + (validBefore != null ? validBefore.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (boundCardId != null ? boundCardId.hashCode() : 0);
        result = 31 * result + (timeRestrictionIcal != null ? timeRestrictionIcal.hashCode() : 0);
        return result;
    }
}
