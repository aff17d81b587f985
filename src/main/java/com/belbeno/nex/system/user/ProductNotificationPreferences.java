package com.belbeno.nex.system.user;

/**
 * Which product notifications a user receives.
 */
public class ProductNotificationPreferences
{
	private boolean m_showNotificationsAfterLogin = true;
	private boolean m_productUpdates = true;
	private boolean m_contentUpdates = true;
	private boolean m_cloudConnectivity = true;
	private boolean m_diskSpace = true;
	private boolean m_discoveryConnections = true;
	private boolean m_reporting = true;

	public boolean showNotificationsAfterLogin()
	{
		return m_showNotificationsAfterLogin;
	}

	public void setShowNotificationsAfterLogin(boolean showNotificationsAfterLogin)
	{
		m_showNotificationsAfterLogin = showNotificationsAfterLogin;
	}

	public boolean productUpdates()
	{
		return m_productUpdates;
	}

	public void setProductUpdates(boolean productUpdates)
	{
		m_productUpdates = productUpdates;
	}

	public boolean contentUpdates()
	{
		return m_contentUpdates;
	}

	public void setContentUpdates(boolean contentUpdates)
	{
		m_contentUpdates = contentUpdates;
	}

	public boolean cloudConnectivity()
	{
		return m_cloudConnectivity;
	}

	public void setCloudConnectivity(boolean cloudConnectivity)
	{
		m_cloudConnectivity = cloudConnectivity;
	}

	public boolean diskSpace()
	{
		return m_diskSpace;
	}

	public void setDiskSpace(boolean diskSpace)
	{
		m_diskSpace = diskSpace;
	}

	public boolean discoveryConnections()
	{
		return m_discoveryConnections;
	}

	public void setDiscoveryConnections(boolean discoveryConnections)
	{
		m_discoveryConnections = discoveryConnections;
	}

	public boolean reporting()
	{
		return m_reporting;
	}

	public void setReporting(boolean reporting)
	{
		m_reporting = reporting;
	}
}
