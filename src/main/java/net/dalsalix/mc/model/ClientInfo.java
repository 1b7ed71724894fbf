package net.dalsalix.mc.model;

/**
 * Values are set once by the constructor and there are no setters. The constructor javadoc spells
 * out each short field name.
 */
public class ClientInfo
{
	private String ptf;
	private String osv;
	private String app;
	private int ver;
	private String cmp;
	
	
	/**
	 * 
	 * @param ptf Platform
	 * @param osv Operating system version
	 * @param app The app
	 * @param ver Version of the app
	 * @param cmp Compilation information
	 */
	public ClientInfo(String ptf, String osv, String app, int ver, String cmp)
	{
		super();
		this.ptf = ptf;
		this.osv = osv;
		this.app = app;
		this.ver = ver;
		this.cmp = cmp;
	}

	public String getPtf()
	{
		return ptf;
	}

	public String getOsv()
	{
		return osv;
	}

	public String getApp()
	{
		return app;
	}

	public int getVer()
	{
		return ver;
	}

	public String getCmp()
	{
		return cmp;
	}

}
