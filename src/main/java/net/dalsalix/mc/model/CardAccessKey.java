/*
 * Immutable, serializable access key that ties a lock id to a validity window, given as two dates,
 * plus a time-restriction string. The class stores these values without checking or interpreting
 * them.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class CardAccessKey implements Serializable
{
    private final String accessKeyId;
    private final String lockId;
    /**
     * The Date objects are kept by reference, so later changes to them by the caller show through
     * the getters.
     */
    private final Date validFrom;
    private final Date validBefore;
    private final String timeRestrictionIcal;
    
    public CardAccessKey(String accessKeyId, String lockId, Date validFrom, Date validBefore, String timeRestrictionIcal)
    {
        this.accessKeyId = accessKeyId;
        this.lockId = lockId;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    /**
     * Builds a key without an id, so getAccessKeyId returns null for it.
     */
    public CardAccessKey(String lockId, Date validFrom, Date validBefore, String timeRestrictionIcal)
    {
    	this.timeRestrictionIcal = timeRestrictionIcal;
    	this.accessKeyId = null;
        this.lockId = lockId;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
    }

	public String getAccessKeyId()
	{
		return accessKeyId;
	}

	public String getLockId()
	{
		return lockId;
	}

	public Date getValidFrom()
	{
		return validFrom;
	}

	public Date getValidBefore()
	{
		return validBefore;
	}

	public String getTimeRestrictionIcal()
	{
		return timeRestrictionIcal;
	}
}
