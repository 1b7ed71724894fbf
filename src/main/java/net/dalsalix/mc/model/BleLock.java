/*
 * Immutable, serializable snapshot of one scanned Bluetooth lock: identifiers, address, name,
 * distance, signal strength and a visibility time. Two snapshots are equal when their Bluetooth
 * addresses match ignoring case. Sets and maps keyed by BleLock therefore keep one entry per
 * address, however the other fields differ.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Locale;

public class BleLock implements Serializable
{
	private final String deviceId;

	/**
	 * Stored and returned as the same array, so a caller that changes the array also changes this
	 * object.
	 */
	private final byte[] incompleteLockId;
	private final boolean isLockIdComplete;
	private final String bluetoothAddress;
	private final String deviceName;
	private final double distance;
	private final long lastVisability;
	private final int rssi;
	
	
	public BleLock(String deviceId, byte[] incompleteLockId, boolean isLockIdComplete, String bluetoothAddress, String deviceName, double distance, long lastVisability, int rssi)
	{
		this.deviceId = deviceId;
		this.incompleteLockId = incompleteLockId;
		this.isLockIdComplete = isLockIdComplete;
		this.bluetoothAddress = bluetoothAddress;
		this.deviceName = deviceName;
		this.distance = distance;
		this.lastVisability = lastVisability;
		this.rssi = rssi;
	}


	public String getDeviceId()
	{
		return deviceId;
	}


	public byte[] getIncompleteLockId()
	{
		return incompleteLockId;
	}


	public boolean isLockIdComplete()
	{
		return isLockIdComplete;
	}


	public String getDeviceName()
	{
		return deviceName;
	}

	
	public String getBluetoothAddress()
	{
		return bluetoothAddress;
	}
	
	
	public double getDistance()
	{
		return distance;
	}


	public long getLastVisability()
	{
		return lastVisability;
	}


	public int getRssi()
	{
		return rssi;
	}
	
	/**
	 * Compares only bluetoothAddress, using equalsIgnoreCase. Because of the getClass check, an
	 * instance of a subclass is never equal to a plain BleLock.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		BleLock bleLock = (BleLock) o;
		return bluetoothAddress.equalsIgnoreCase(bleLock.bluetoothAddress);
	}
	
	/**
	 * Uppercasing with Locale.ROOT gives the same hash under any default locale for addresses that
	 * differ only in case, which keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		// Only the address counts, in either case, as in equals.
		return (bluetoothAddress != null ? bluetoothAddress.toUpperCase(Locale.ROOT).hashCode() : 0);
	}

}
