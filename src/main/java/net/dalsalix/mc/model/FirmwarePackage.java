/*
 * Serializable pairing of firmware metadata (FirmwareInfo) with the firmware bytes
 * (FirmwareContent). The package and both of its parts are mutable beans with getters and setters.
 * Nothing checks that content's firmwareInfoId matches anything in info. A package made with the
 * no-argument constructor has both parts null until they are set.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class FirmwarePackage implements Serializable
{
	private FirmwareInfo info;
	private FirmwareContent content;

	
	public FirmwarePackage()
	{
	}


	public FirmwarePackage(FirmwareInfo info, FirmwareContent content)
	{
		this.info = info;
		this.content = content;
	}


	public FirmwareInfo getInfo()
	{
		return info;
	}


	public void setInfo(FirmwareInfo info)
	{
		this.info = info;
	}


	public FirmwareContent getContent()
	{
		return content;
	}


	public void setContent(FirmwareContent content)
	{
		this.content = content;
	}


	/**
	 * A non-static inner class, so each instance holds a hidden reference to a FirmwarePackage. It
	 * can be created only as outerPackage.new FirmwareContent(), and serializing it also
	 * serializes that enclosing package.
	 */
	public class FirmwareContent implements Serializable
	{
		private String firmwareInfoId;
		/**
		 * Defaults to 0, and this class does not split firmwareData by it.
		 */
		private int chunkSize;
		
		/**
		 * Both byte arrays are stored and returned by reference, without copying.
		 */
		private byte[] fileDescriptor;
		private byte[] firmwareData;
		
		public String getFirmwareInfoId()
		{
			return firmwareInfoId;
		}
		public void setFirmwareInfoId(String firmwareInfoId)
		{
			this.firmwareInfoId = firmwareInfoId;
		}
		public int getChunkSize()
		{
			return chunkSize;
		}
		public void setChunkSize(int chunkSize)
		{
			this.chunkSize = chunkSize;
		}
		public byte[] getFileDescriptor()
		{
			return fileDescriptor;
		}
		public void setFileDescriptor(byte[] fileDescriptor)
		{
			this.fileDescriptor = fileDescriptor;
		}
		public byte[] getFirmwareData()
		{
			return firmwareData;
		}
		public void setFirmwareData(byte[] firmwareData)
		{
			this.firmwareData = firmwareData;
		}
	}

	
	
	/**
	 * Static nested, so it can be built and serialized on its own, without a FirmwarePackage.
	 */
	public static class FirmwareInfo implements Serializable
	{
		/**
		 * manufacturerId and releaseLevel are boxed, so they can be null, while versionCode and
		 * compatibleFromVersion are ints that default to 0.
		 */
		private Integer manufacturerId;
		private String fwType;
		
		private int versionCode;
		private int compatibleFromVersion;
		private Integer releaseLevel;
		private String versionName;
		
		private String buildString;
		
		private Date releaseDate;
		private String releaseNotes;


		public Integer getManufacturerId()
		{
			return manufacturerId;
		}


		public void setManufacturerId(Integer manufacturerId)
		{
			this.manufacturerId = manufacturerId;
		}


		public String getFwType()
		{
			return fwType;
		}


		public void setFwType(String fwType)
		{
			this.fwType = fwType;
		}


		public int getVersionCode()
		{
			return versionCode;
		}


		public void setVersionCode(int versionCode)
		{
			this.versionCode = versionCode;
		}


		public int getCompatibleFromVersion()
		{
			return compatibleFromVersion;
		}


		public void setCompatibleFromVersion(int compatibleFromVersion)
		{
			this.compatibleFromVersion = compatibleFromVersion;
		}


		public Integer getReleaseLevel()
		{
			return releaseLevel;
		}


		public void setReleaseLevel(Integer releaseLevel)
		{
			this.releaseLevel = releaseLevel;
		}


		public String getVersionName()
		{
			return versionName;
		}


		public void setVersionName(String versionName)
		{
			this.versionName = versionName;
		}


		public String getBuildString()
		{
			return buildString;
		}


		public void setBuildString(String buildString)
		{
			this.buildString = buildString;
		}


		public Date getReleaseDate()
		{
			return releaseDate;
		}


		public void setReleaseDate(Date releaseDate)
		{
			this.releaseDate = releaseDate;
		}


		public String getReleaseNotes()
		{
			return releaseNotes;
		}


		public void setReleaseNotes(String releaseNotes)
		{
			this.releaseNotes = releaseNotes;
		}
		
		
	}

}
