/*
 * Mutable bean with one getter and one setter per field, grouping data tied to one lock and grant:
 * ids, timestamps, server and mobile byte items, a revocation list with its serial number, a
 * symmetric key and renewal times. Nothing is validated or derived. Every field stays null or 0
 * until its setter runs.
 */
package net.dalsalix.mc.model;

import java.util.Date;

public class CryptArtifacts
{
	private String id;
	private String lockId;
	/**
	 * now is a Date, while createdAt, validBefore and the renewal fields are strings that are
	 * never parsed here. Comparing them with now therefore needs parsing outside this class.
	 */
	private Date now;
	private String createdAt;
	private String validBefore;

	/**
	 * Arrays of byte arrays, held and returned by reference. Changes a caller makes to them after
	 * setServerItems or setMobileArtifacts show through the getters.
	 */
	private byte[][] serverItems;

	/**
	 * A primitive long, so an unset serial number reads as 0 and cannot be told apart from a real
	 * 0.
	 */
	private long rclSerialNumber;
	private byte[] revocationList;

	private byte[][] mobileArtifacts;

	private SymmetricKey key;
	
	private String renewableFrom;
	private String autorenewedAt;
	private String autorenewedBefore;
	
	private String grantId;


	public String getId()
	{
		return id;
	}


	public void setId(String id)
	{
		this.id = id;
	}


	public String getLockId()
	{
		return lockId;
	}


	public void setLockId(String lockId)
	{
		this.lockId = lockId;
	}


	public Date getNow()
	{
		return now;
	}


	public void setNow(Date now)
	{
		this.now = now;
	}


	public String getCreatedAt()
	{
		return createdAt;
	}


	public void setCreatedAt(String createdAt)
	{
		this.createdAt = createdAt;
	}


	public String getValidBefore()
	{
		return validBefore;
	}


	public void setValidBefore(String validBefore)
	{
		this.validBefore = validBefore;
	}


	public byte[][] getServerItems()
	{
		return serverItems;
	}


	public void setServerItems(byte[][] serverItems)
	{
		this.serverItems = serverItems;
	}


	public long getRclSerialNumber()
	{
		return rclSerialNumber;
	}


	public void setRclSerialNumber(long rclSerialNumber)
	{
		this.rclSerialNumber = rclSerialNumber;
	}


	public byte[] getRevocationList()
	{
		return revocationList;
	}


	public void setRevocationList(byte[] revocationList)
	{
		this.revocationList = revocationList;
	}


	public byte[][] getMobileArtifacts()
	{
		return mobileArtifacts;
	}


	public void setMobileArtifacts(byte[][] mobileArtifacts)
	{
		this.mobileArtifacts = mobileArtifacts;
	}


	public SymmetricKey getKey()
	{
		return key;
	}


	public void setKey(SymmetricKey key)
	{
		this.key = key;
	}


	public String getRenewableFrom()
	{
		return renewableFrom;
	}


	public void setRenewableFrom(String renewableFrom)
	{
		this.renewableFrom = renewableFrom;
	}


	public String getAutorenewedAt()
	{
		return autorenewedAt;
	}


	public void setAutorenewedAt(String autorenewedAt)
	{
		this.autorenewedAt = autorenewedAt;
	}


	public String getAutorenewedBefore()
	{
		return autorenewedBefore;
	}


	public void setAutorenewedBefore(String autorenewedBefore)
	{
		this.autorenewedBefore = autorenewedBefore;
	}


	public String getGrantId() {
		return grantId;
	}


	public void setGrantId(String grantId) {
		this.grantId = grantId;
	}
}
