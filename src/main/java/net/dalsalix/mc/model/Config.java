/*
 * Settings sent by the server: the server time, two client version thresholds, Google and Auth0
 * authentication configs, and premium preview settings. The no-argument constructor leaves the
 * object fields null and the version numbers 0. The full constructor sets every field at once, and
 * no setters exist.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A set of configuration values from the server.
 *
 */
public class Config implements Serializable
{
	private Date now; // Current date on server
	private int oldestSupportedClientVersion;
	private int warnClientsBeforeVersion;
	private GoogleAuthConfig googleAuthConfig;
	private Auth0Config auth0Config;
	/**
	 * PremiumPreviewConfig is private to Config, and Config has no getter for this field, so code
	 * outside Config cannot reach these values through its methods.
	 */
	private PremiumPreviewConfig premiumPreview;

	public Config()
	{
	}

	public Config(Date now,
			int oldestSupportedClientVersion,
			int warnClientsBeforeVersion,
			GoogleAuthConfig googleAuthConfig,
			Auth0Config auth0Config,
			PremiumPreviewConfig premiumPreview)
	{
		this.now = now;
		this.oldestSupportedClientVersion = oldestSupportedClientVersion;
		this.warnClientsBeforeVersion = warnClientsBeforeVersion;
		this.googleAuthConfig = googleAuthConfig;
		this.auth0Config = auth0Config;
		this.premiumPreview = premiumPreview;
	}

	public Date getNow()
	{
		return now;
	}


	public int getWarnClientsBeforeVersion()
	{
		return warnClientsBeforeVersion;
	}


	public int getOldestSupportedClientVersion()
	{
		return oldestSupportedClientVersion;
	}


	public GoogleAuthConfig getGoogleAuthConfig()
	{
		return googleAuthConfig;
	}


	public Auth0Config getAuth0Config()
	{
		return auth0Config;
	}


	/**
	 * Its no-argument constructor leaves the log-entry count at 0 and freeBefore null.
	 */
	private static class PremiumPreviewConfig
	{
		private int basicAccountNumberOfLogEntries;
		private Date freeBefore;


		public PremiumPreviewConfig()
		{
		}


		public PremiumPreviewConfig(int basicAccountNumberOfLogEntries, Date freeBefore)
		{
			this.basicAccountNumberOfLogEntries = basicAccountNumberOfLogEntries;
			this.freeBefore = freeBefore;
		}


		public int getBasicAccountNumberOfLogEntries()
		{
			return basicAccountNumberOfLogEntries;
		}


		public Date getFreeBefore()
		{
			return freeBefore;
		}
	}
}
