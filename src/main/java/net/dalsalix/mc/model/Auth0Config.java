/*
 * Read-only holder for server, client id, connection and password-policy settings. It has no
 * setters and no constructor that sets fields, so on an instance made with the default constructor
 * each getter returns null.
 */
package net.dalsalix.mc.model;

import java.util.List;

public class Auth0Config
{
	private String server;
	private String clientId;
	private String connection;
	private List<String> passwordPolicies;
	
	public String getServer()
	{
		return server;
	}
	
	
	public String getClientId()
	{
		return clientId;
	}
	
	
	public String getConnection()
	{
		return connection;
	}


	public List<String> getPasswordPolicies()
	{
		return passwordPolicies;
	}

}
