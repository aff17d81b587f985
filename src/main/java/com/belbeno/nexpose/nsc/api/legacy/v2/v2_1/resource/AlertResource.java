/*
 * Base for alert definitions exchanged as JSON, holding the name, target server, filters and
 * limits common to every alert. Jackson picks the concrete subclass from the alert_type property
 * (SNMP, SMTP or Syslog). Because visible is true, that property is also passed on to the subtype
 * while reading. Subclasses supply the port used when none was set.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.nexpose.nsc.api.alert.VulnFilterResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	visible = true,
	include = JsonTypeInfo.As.PROPERTY,
	property = "alert_type"
)
@JsonSubTypes({
	@JsonSubTypes.Type(value = SNMPAlertResource.class, name = "SNMP"),
	@JsonSubTypes.Type(value = SMTPAlertResource.class, name = "SMTP"),
	@JsonSubTypes.Type(value = SyslogAlertResource.class, name = "Syslog")
})
public abstract class AlertResource extends Resource
{
	private boolean 			m_enabled;
	private String          	m_name;
	private ScanFilterResource  m_scanFilter;
	private VulnFilterResource  m_vulnFilter;
	private String              m_server;
	private Integer             m_serverPort;
	private int                 m_alertID;
	// Set to -1 before any value arrives, so a JSON body without max_alerts yields -1.
	private int                 m_maxAlerts = -1;

	public AlertResource()
	{
		super();
	}

	// Used when building an alert in code; the port stays null, so getServerPort falls back to the
	// subclass default.
	public AlertResource(String alertName, String serverName)
	{
		super();
		m_name = alertName;
		m_server = serverName;
	}

	public String getServer()
	{
		return m_server;
	}

	public void setServer(String server)
	{
		m_server = server;
	}

	public abstract int getDefaultPort();

	public boolean isEnabled()
	{
		return m_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	@JsonProperty("scan_filter")
	public ScanFilterResource getScanFilter()
	{
		return m_scanFilter;
	}

	@JsonProperty("scan_filter")
	public void setScanFilter(ScanFilterResource scanFilterResource)
	{
		m_scanFilter = scanFilterResource;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	@JsonProperty("id")
	public int getAlertID()
	{
		return m_alertID;
	}

	@JsonProperty("id")
	public void setAlertID(int alertID)
	{
		m_alertID = alertID;
	}

	// Returns the fully qualified Java class name, not the alert_type token, and is excluded from
	// JSON.
	@JsonIgnore
	public String getAlertType()
	{
		return getClass().getName();
	}

	@JsonProperty("vuln_filter")
	public VulnFilterResource getVulnFilter()
	{
		return m_vulnFilter;
	}

	@JsonProperty("vuln_filter")
	public void setVulnFilter(VulnFilterResource vulnFilterResource)
	{
		m_vulnFilter = vulnFilterResource;
	}

	@JsonProperty("max_alerts")
	public int getMaxAlerts()
	{
		return m_maxAlerts;
	}

	@JsonProperty("max_alerts")
	public void setMaxAlerts(int sMaxAlerts)
	{
		m_maxAlerts = sMaxAlerts;
	}

	@JsonProperty("server_port")
	public Integer getServerPort()
	{
		// A stored port wins; otherwise the subclass default is used. For example, a null
		// m_serverPort on an SMTP alert returns whatever SMTPAlertResource.getDefaultPort gives,
		// so serializing always writes a number.
		return this.m_serverPort != null ? this.m_serverPort.intValue() : getDefaultPort();
	}

	@JsonProperty("server_port")
	public void setServerPort(Integer serverPort)
	{
		m_serverPort = serverPort;
	}
}
