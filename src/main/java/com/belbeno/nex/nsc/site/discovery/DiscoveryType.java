package com.belbeno.nex.nsc.site.discovery;

/**
 * The kind of a discovery connection: where it finds assets, and its defaults.
 */
public enum DiscoveryType
{
	VSPHERE("VMware vCenter", 443, DiscoveryProtocol.HTTPS, false, true),
	AWS("Amazon Web Services", 443, DiscoveryProtocol.HTTPS, false, true),
	DHCP_SERVICE("DHCP Service", 0, DiscoveryProtocol.SERVICE_PROXY, false, true),
	SONAR("Sonar", 443, DiscoveryProtocol.HTTPS, false, false),
	ACTIVESYNC("ActiveSync (LDAP)", 389, DiscoveryProtocol.LDAP, true, true),
	ACTIVESYNC_POWERSHELL("ActiveSync (PowerShell)", 443, DiscoveryProtocol.HTTPS, true, true),
	ACTIVESYNC_OFFICE365("ActiveSync (Office 365)", 443, DiscoveryProtocol.HTTPS, true, true);

	private final String m_defaultConnectionName;
	private final int m_defaultPort;
	private final DiscoveryProtocol m_defaultProtocol;
	private final boolean m_mobile;
	private final boolean m_editable;

	private DiscoveryType(String defaultConnectionName, int defaultPort, DiscoveryProtocol defaultProtocol, boolean mobile, boolean editable)
	{
		m_defaultConnectionName = defaultConnectionName;
		m_defaultPort = defaultPort;
		m_defaultProtocol = defaultProtocol;
		m_mobile = mobile;
		m_editable = editable;
	}

	public String getDefaultConnectionName()
	{
		return m_defaultConnectionName;
	}

	public int getDefaultPort()
	{
		return m_defaultPort;
	}

	public DiscoveryProtocol getDefaultProtocol()
	{
		return m_defaultProtocol;
	}

	/**
	 * @return Whether the connection finds mobile devices.
	 */
	public boolean isMobile()
	{
		return m_mobile;
	}

	/**
	 * @return Whether users may create and change connections of this kind.
	 */
	public boolean isEditable()
	{
		return m_editable;
	}
}
